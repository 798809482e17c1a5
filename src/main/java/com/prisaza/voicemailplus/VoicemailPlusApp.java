package com.prisaza.voicemailplus;

import android.app.Application;

/**
 * Application class; keeps a static reference to the running instance
 */
public class VoicemailPlusApp extends Application {

	@Override 
	public void onCreate() {
	    super.onCreate();
	    // Kept so the running application can be reached statically once onCreate has run.
	    sInstance = this;
	}
    
    /** Global application context */
    private static VoicemailPlusApp sInstance;
}
