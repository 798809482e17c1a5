/*
 * Declares what a host supplies so shared code can report password and download results, refresh
 * the inbox and status, show dialogs, progress and top text, play media and look up a contact's
 * photo.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public interface VoicemailAppService 
{
    Context getContext();
    void passwordResult( int err );
    void updateTitleStatus();
    void mwiwarning();
    void refreshInbox();
    void notifyUser( String txt);
    void setStatusSafe( String newStatus );
    void displayProgressCircle(String text, int newval);
    void updateAvailable(String description, boolean required, String type);
    void showTextDialog( final Voicemail vmail );
    void playMedia(File mediaFile);
    void SetTopText(String txt, int color,int size, int align, long flashms);
    void downloadResult(int result, String fname);
    Bitmap findContactPic(long contactid);
}
