/*
 * Carries one contact record's eleven text fields between Android components as a Parcel.
 * writeToParcel writes the fields in a fixed order and the Parcel constructor reads them back in
 * that same order, because a Parcel is read sequentially with no field names. CREATOR is what the
 * platform calls to rebuild a single entry or to allocate an array of them.
 */
package com.prisaza.voicemailplus.act;

import android.os.Parcel;
import android.os.Parcelable;

public class ACTEntry implements Parcelable {

	public String firstName, lastName, title, company, email, id, business, mobile, home, created, edit;

	public static final Creator<ACTEntry> CREATOR = new Creator<ACTEntry>() {
        public ACTEntry createFromParcel( Parcel in ){
            return new ACTEntry( in );
        }

        public ACTEntry[] newArray( int size ){
            return new ACTEntry[ size ];
        }
    };

	@Override public int describeContents(){
		return 0;
	}

	/**
	 * Adding, removing or reordering a field here requires the same change in the Parcel
	 * constructor, or every later field is read into the wrong member.
	 */
	@Override public void writeToParcel( Parcel out, int flags ){
		out.writeString( firstName );
		out.writeString( lastName );
		out.writeString( title );
		out.writeString( company );
		out.writeString( email );
		out.writeString( id );
		out.writeString( business );
		out.writeString( mobile );
		out.writeString( home );
		out.writeString( created );
		out.writeString( edit );
	}

	ACTEntry( Parcel in ){
		firstName =		in.readString();
		lastName =		in.readString();
		title =			in.readString();
		company =		in.readString();
		email =			in.readString();
		id =			in.readString();
		business =		in.readString();
		mobile =		in.readString();
		home =			in.readString();
		created =		in.readString();
		edit =			in.readString();
	}

	/**
	 * Leaves every field null until the caller sets it.
	 */
	public ACTEntry(){}
}
