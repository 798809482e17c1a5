package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisaza.voicemailplus.and.R;

/**
 * Answers a launcher's shortcut request with a shortcut that opens DialerActivity with "widget"
 * set. It shows no UI of its own.
 */
public final class Shortcut extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	Intent shortcutIntent = new Intent(getApplicationContext(), DialerActivity.class);
    	shortcutIntent.putExtra("widget", true);
    	
    	// Then, set up the container intent (the response to the caller)

    	Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
    	                this, R.drawable.pflogo);
    	
    	Intent intent = new Intent();
    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "PF Dialer");
    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

    	// Now, return the result to the launcher

    	setResult(RESULT_OK, intent);
    	// Finishing right after setResult sends the result back to the launcher at once.
    	finish();
    }
}
