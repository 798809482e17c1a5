package com.prisaza.voicemailplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.prisaza.voicemailplus.and.VoicemailPlus;

import stubs.ContactsStandIn;

/**
 * Starts the app as the phone would: the device's stand-ins registered, the "server" setting
 * pointed at the stand-in back end (-Dserver=host:port, default 127.0.0.1:8089), the launcher
 * started with its real intent, and each screen it goes on to started in turn. Prints the last
 * screen's visible texts and writes its picture to target/start.png.
 *   java stubs/BackEnd.java 8089 &
 *   mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("proto", true)
				.putString("server", System.getProperty("server", "127.0.0.1:8089")).commit();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), VoicemailPlus.class.getName());
		Activity a = null;
		for (int i = 0; i < 5 && null != intent; i++) {
			a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			Thread.sleep(1500);
			shadowOf(Looper.getMainLooper()).idle();
			intent = a.isFinishing() ? shadowOf(a).getNextStartedActivity() : null;
		}
		View root = a.getWindow().getDecorView();
		System.out.println("Screen: " + a.getClass().getName() + "\n" + AppHarness.texts(root));
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
