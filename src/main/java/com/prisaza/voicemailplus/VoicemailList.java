package com.prisaza.voicemailplus;

import android.os.Looper;

import java.util.Observable;
import java.util.Vector;

/**
 * List of voicemail records
 */
public final class VoicemailList
    extends Observable {

    /** Sort order [-1 == Descending, 1 == Ascending ] */
    public int Order = -1;
    /** Last mailbox item selected (highlighted) in the list [ -1 if none was selected ] */
    static int LastSelected = -1;
    /** List of voicemails */
    final Vector <Voicemail> List = new Vector<Voicemail>(0);

    /**
     * Adds a voicemail record to the list
     * @param newVM - Voicemail record to add
     */
    public void addElement( final Voicemail newVM ) {
        // Records with no DomainID-independent type (MsgType -1) and null records are dropped
        // silently; nothing is inserted and observers are not notified by this method.
        if( null == newVM || -1 == newVM.MsgType )
            return;

        int currNdx = List.size();
        // True if insertion was completed
        boolean inserted = false;

        if( 0 == currNdx ) {
            List.addElement( newVM );
        } else
        {
            // use DomainID for sorting
            final String newID = newVM.DomainID;

            // Step backwards from highest element of list to the beginning
            for( currNdx -= 1; false == inserted && 0 <= currNdx; currNdx -= 1) {
                // Scanning from the end places a new record after every existing one it ties with,
                // so equal DomainIDs keep their insertion order. With Order -1 and IDs "b","a" in
                // the list, adding "c" walks back to index 0 and lands at the front.
                if( 0 <= compareIDs( newID, List.elementAt( currNdx ).DomainID ) ) {
                    List.insertElementAt( newVM, currNdx + 1 );
                    inserted = true;
                }
            }
            // Insert it at the beginning of the list if it wasn't inserted yet
            if( false == inserted ) {
                // Reached only when the new ID sorts before every existing record under the
                // current Order.
                List.insertElementAt( newVM, 0);
            }
        }
    }

    /**
     * Compare DomainIDs, return < 0, 0 or > 0 if first ID is < than, == or > than second ID
     * @param id1 - First Id to compare
     * @param id2 - Second Id to compare
     * @return - < 0, 0 or > 0 if first ID is < than, == or > than second ID
     */
    private int compareIDs( Comparable id1, String id2 ) {
        // A null ID sorts before any non-null ID, and two nulls compare equal; the result is then
        // flipped by Order.
        int rc = 0;
        if( null == id1 && null != id2 ) {
            rc = -1;
        } else if( null != id1 && null == id2 ) {
            rc = 1;
        } else if( null != id1 ) {
            rc = id1.compareTo( id2 );
        }
        // Multiply by Order because 1 == Ascending, -1 == Decending
        // (set to Ascending to invert search)
        return Order * rc;
    }

    /**
     * Get list size
     * @return - element count
     */
    public int size() {
        return null != List ? List.size() : 0;
    }

    /**
     * Get voicemail record at given position
     * @param index - Record index
     * @return - Voicemail
     */
    public Voicemail elementAt( int index ) {
        Voicemail rc = null;
        // Negative indexes are not filtered here; the resulting exception is swallowed and null is
        // returned.
        if( index < List.size() ) {
            try {
                rc = List.elementAt( index );
            } catch( Exception ignored ) {
            }
        }
        return rc;
    }

    /**
     * Removes elelement at {index}
     * @param index - element index
     */
    public void removeElementAt( int index ) {
        // Observers are notified even when the removal threw, as long as the index passed the
        // upper bound check.
        if( null != List && index < List.size() ) {
            try {
                List.removeElementAt( index );
            } catch( Exception ignored ) {
            }
            vmlistupdated();
        }
    }

    /**
     * Get the total number of deleted messages in the list
     * @param nolock - if non-zero, locked messages are not counted
     * @return - Number of deleted messages
     */
    public int getNumDeleted( int nolock ) {
        int rc = 0;
        if( null != List ) {
            int currNdx = List.size();
            for( currNdx -= 1; 0 <= currNdx; currNdx -= 1) {
                // With nolock zero every deleted record counts; otherwise deleted records that are
                // locked are skipped.
                if( 0 != List.elementAt( currNdx ).IsDeleted &&
                        ( 0 == nolock || 0 == List.elementAt( currNdx ).Locked ) )
                    rc += 1;
            }
        }
        return rc;
    }

    /**
     * Gets the number of unread messages
     * @return - Number of unread messages
     */
    public int getNumNew() {
        int rc = 0;
        if (null != List ) {
            int currNdx = List.size();
            for( currNdx -= 1; 0 <= currNdx; currNdx -= 1) {
                // Only an IsNew value of exactly 1 counts here, while getnewest accepts any
                // non-zero value.
                if ( 1 == List.elementAt( currNdx ).IsNew &&
                        0 == List.elementAt( currNdx ).IsDeleted )
                    rc += 1;
            }
        }
        return rc;
    }

    /**
     * Gets the total number of messages in the list
     * @return - number of records
     */
    public  int getCount( ) {
        return size();
    }

    /**
     * Gets a single record in the list by position
     * @param position - position of record
     * @return - Voicemail item
     */
    public Object getItem( int position ) {
        Object rc = null;

        try {
            rc = elementAt( position );
        } catch( Exception ignored ) {}
        return  rc;
    }

    /**
     * Notifies observers that the data changed
     */
    public void vmlistupdated() {
        setChanged();
        notifyObservers();
    }

    /**
     * Empty mailbox
     */
    public void clearlist() {
        List.clear();
        vmlistupdated();
    }

    /**
     * Highlight voicemail record at position {index}
     * @param index - index of element to highlight
     */
    public void selectelementAt( int index  ) {
        if( index < List.size() ) {
            try {
                // clear previous selection HiLite
                for( int i = List.size() - 1; 0 <= i; i -= 1 ) {
                    List.elementAt( i ).IsSelected = 0;
                }
                List.elementAt( index ).IsSelected = 1;
                LastSelected = index;

                vmlistupdated();
            } catch ( Exception e ) {
                Log.trace( "VML", e );
            }
        }
    }

    /**
     * Check if list contains record {vmID}
     * @param vmID - ID to look for
     * @return - Element number of matching ID if found, else -1
     */
    public int contains2( Comparable vmID ) {
        // If there's no list or ID, fail
        if( null != List && null != vmID ) {
            int currNdx = 0, listSize = List.size();

            // Step through list to find matching DomainID
            for( ;currNdx < listSize; currNdx += 1 ) {
                // The early exit assumes the list is kept in descending DomainID order (Order -1):
                // once vmID sorts after a record, no later record can match.
                final int rc = null == List.elementAt( currNdx ).DomainID ? 1 : vmID.compareTo( List.elementAt( currNdx ).DomainID );
                // ID sorts before the current record, keep looking
                if( rc < 0 ) {
                    continue;
                }
                // Return matching position
                else if( rc == 0 ) {
                    return currNdx;
                }
                // Not found
                else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Get the index of the first unread message
     * @return - Index of the first unread, undeleted message (list size if there is none)
     */
    public int getnewest() {
        // Returns total, not -1, when no record is both unread and undeleted, so callers must
        // check the result against the size.
        int x = 0, total = List.size();
        // Return the index of the first unread item
        for( ; x < total; x += 1 ) {
            if ( 0 != List.elementAt( x ).IsNew && 0 == List.elementAt( x ).IsDeleted ) {
                break;
            }
        }
        return x;
    }

    /**
     * Get voicemail message at index {element} by-mode {mode} modifer {direction} total list size {total}
     * @param mode - Determines the search mode
     * @param direction - Determines how a search will be conducted
     * @param domainid - Keys the search
     * @param numnew - Count of unread messages
     * @param total - Number of elements in the list
     * @return - Matching voicemail index, if found. If not found -1
     */
    public int getmessagebymode( int mode, int direction, String domainid, int numnew, int total) {
        int element = -1;
        // Prepares a looper on the calling thread only if the process has no main looper at all.
        if( null == Looper.getMainLooper()) {
            Looper.prepare();
        }
        // If no records, don't make null pointer references
        if( 0 == total )
            return element;


        try {

            if( null == domainid ) {
                if( 0 < total ) {
                    // With no previous ID, mode 0 starts at the first record, mode 1 at the first
                    // unread one and any other mode yields -1.
                    element = mode == 0 ? 0 : -1;

                    if( 1 == mode ) {
                        element = getnewest();
                    }
                }
            } else // Previous DomainID set
            {
                for( element = 0; element < total; element += 1 ) {
                    // If matching ID found, end search
                    if( List.elementAt( element ).DomainID.equals( domainid ) ) {
                        break;
                    } else // Keep looking
                    {
                        // Quit the search once the current record ID sorts before the one searched for
                        if( List.elementAt( element ).DomainID.compareTo( domainid ) < 0 ) {
                            // Stops on the record just before the first one sorting below
                            // domainid, that is, the nearest record still sorting at or above it
                            // in the descending list.
                            if( 0 != element )
                                element -= 1;
                            break;
                        }
                    }
                }
                // Fix out of range search
                element = element >= total ? 0 : element;

                // If not at unread message, find next unread message
                if( 0 < total &&
                        ( false == List.elementAt( element ).DomainID.equals( domainid ) ||
                                ( 1 == mode &&
                                        ( 0 == List.elementAt( element ).IsNew ||
                                                0 != List.elementAt( element ).IsDeleted ) ) ) ) {
                    if( 1 == mode &&
                            ( 0 == List.elementAt( element ).IsNew ||
                                    0 != List.elementAt( element ).IsDeleted )
                            ) {
                        // Search backwards from this element for the newest (unread and undeleted)
                        int i = element;
                        // The loop stops at index 0 without testing it, so i ends at 0 even when
                        // that record is read or deleted.
                        for( ; i > 0; i -= 1 ) {
                            if( 0 != List.elementAt( i ).IsNew && 0 == List.elementAt( i ).IsDeleted ) {
                                break;
                            }
                        }

                        // This condition holds when the backward search found no unread, undeleted
                        // record, so the forward search runs and may leave i equal to total.
                        if( 0 == List.elementAt( i ).IsNew ||
                                0 != List.elementAt( i ).IsDeleted ) {
                            // Search forwards from this element for the newest (unread and undeleted)
                            for( i = element; i < total; i += 1 ) {
                                if( 0 != List.elementAt( i ).IsNew &&
                                        0 == List.elementAt( i ).IsDeleted ) {
                                    break;
                                }
                            }
                        }
                        element = i;
                    }
                }

                // If a direction is given, set element to next or previous item in the list
                if( 0 != direction ) {
                    // Okay to change the element number since it's based on the PREVIOUS element
                    if( 0 == mode ) {
                        // Mode 0 steps one record and wraps: from 0 going back gives total - 1,
                        // from total - 1 going forward gives 0.
                        element = -1 == direction ? element > 0 ? element - 1 : total - 1 : element < total - 1 ? element + 1 : 0;
                    }

                    // Find next or previous unread message
                    if( 1 == mode && 1 < numnew ) {
                        int i = element + direction;
                        // Handle boundries
                        if( i < 0 )
                            i = total - 1;
                        if( i == total )
                            i = 0;

                        while( 0 == List.elementAt( i ).IsNew || 0 != List.elementAt( i ).IsDeleted ) {
                            i += direction;
                            // Handle boundaries
                            if( i < 0 )
                                i = total - 1;
                            if( i == total )
                                i = 0;
                        }
                        element = i;
                    }
                }
            }
        } catch( Exception e ) {
            Log.trace( "VML", e );
            // Any failure, such as a record with a null DomainID, reports -1 like a miss.
            element = -1;
        }
        return element;
    }

    /**
     * Holds message counts by type
     */
    public static final class MsgTypes {
        public int total, del, newmsgs, locked;
        public int contact, contactDel;
        public int vm, vmDel, vmnew;
        public int fax, faxDel, faxnew;
        public int cr, crDel, crnew;
        public int sms, smsDel, smsnew;
        public int missed, missedDel, missednew;
    }

    /**
     * Get oevrall message counts by type
     * @return - Count by type
     */
    public MsgTypes getNumByTypeAll() {
        final MsgTypes rc = new MsgTypes();
        try {
            if( null != List ) {
                int i = List.size();
                rc.total = i;

                for( i -= 1; 0 <= i; i -= 1 ) {
                    // Count Deleted
                    final int deleted = List.elementAt( i ).IsDeleted;
                    int isnew = 0;
                    // Deleted records are never counted as new or locked, but still count toward
                    // their type total and contact totals.
                    if( 0 != deleted ) {
                        rc.del += 1;
                    } else {
                        // Count New
                        isnew = 1 == List.elementAt( i ).IsNew ? 1 : 0;
                        rc.newmsgs += isnew;
                        // Count Lock
                        rc.locked += 0 != List.elementAt( i ).Locked ? 1 : 0;
                    }

                    // Count Message Type
                    switch ( List.elementAt( i ).MsgType ) {
                        // Type codes outside 0 to 4 are counted only in total, del and the contact
                        // totals.
                        case  2:
                            rc.fax += 1; rc.faxDel += deleted; rc.faxnew += isnew;
                            break;
                        case  4:
                            rc.cr += 1; rc.crDel += deleted; rc.crnew += isnew;
                            break;
                        case  0:
                            rc.vm += 1; rc.vmDel += deleted; rc.vmnew += isnew;
                            break;
                        case  3:
                            rc.sms += 1; rc.smsDel += deleted; rc.smsnew += isnew;
                            break;
                        case  1:
                            rc.missed += 1; rc.missedDel += deleted; rc.missednew += isnew;
                    }
                    // Count Contact
                    rc.contact += 0L < List.elementAt( i ).ContactID ? 1 : 0 ;
                    rc.contactDel += 0L < List.elementAt(i).ContactID ? deleted : 0 ;
                }
            }
        }
        catch( Exception e ) {
            Log.trace( "VML", e );
        }
        return rc;
    }
}
