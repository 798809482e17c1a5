/*
 * Carries one note or history record between Android components as a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, since a Parcel is read
 * sequentially. The two boolean fields are stored as ints where 0 means true and 1 means false,
 * and the constructor decodes them with the matching 0 == readInt test.
 */
package com.prisaza.voicemailplus.act;

import android.os.Parcel;
import android.os.Parcelable;

public class ACTNote implements Parcelable {

	public boolean isNote;
	public Boolean ispriv;
	public String note;
	public int noteid;
	public String edit;
	public String id;
	public String created;
	public String regarding;
	public String duration;
	public int historytypeid;
	public String start;
	public String end;

	public static final Creator<ACTNote> CREATOR = new Creator<ACTNote>() {
        public ACTNote createFromParcel( Parcel in ){
            return new ACTNote( in );
        }

        public ACTNote[] newArray( int size ){
            return new ACTNote[ size ];
        }
    };

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel( Parcel out, int flags ){
		int b;

		// Example: isNote true is written as 0, and the constructor reads 0 back as true; false
		// becomes 1 and reads back as false.
		b = isNote ? 0 : 1;
		out.writeInt( b );
		// ispriv is a Boolean; a null value is written as false.
		b = Boolean.TRUE.equals( ispriv ) ? 0 : 1;
		out.writeInt( b );
		out.writeString( note );
		out.writeInt( noteid );
		out.writeString( edit );
		out.writeString( id );
		out.writeString( created );
		out.writeString( regarding );
		out.writeString( duration );
		out.writeInt( historytypeid );
		out.writeString( start );
		out.writeString( end );
	}

	ACTNote( Parcel in ){
		isNote =		0 == in.readInt();
		// Reading always yields a non-null Boolean, so a null ispriv does not survive the round
		// trip.
		ispriv =		0 == in.readInt();
		note =			in.readString();
		noteid =		in.readInt();
		edit =			in.readString();
		id =			in.readString();
		created =		in.readString();
		regarding =		in.readString();
		duration =		in.readString();
		historytypeid =	in.readInt();
		start =			in.readString();
		end =			in.readString();
	}

	/**
	 * Leaves the strings and ispriv null, the ints at 0 and isNote false until set.
	 */
	public ACTNote(){}
}
