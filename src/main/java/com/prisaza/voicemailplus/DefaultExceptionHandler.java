package com.prisaza.voicemailplus;

import android.content.Context;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Saves an uncaught exception as G.FILES_PATH/<version>-<time>.stacktrace (line 1 the Android
 * version, line 2 the phone model, then the trace) for ExceptionHandler to upload on the next
 * start, then passes the crash on to the previous handler.
 */
public class DefaultExceptionHandler implements UncaughtExceptionHandler {
	private final UncaughtExceptionHandler previous;

	// The file goes where ExceptionHandler looks (G.FILES_PATH), so the context is not needed.
	public DefaultExceptionHandler(UncaughtExceptionHandler previous, Context appContext) {
		this.previous = previous;
	}

	public void uncaughtException(Thread t, Throwable e) {
		try {
			String name = G.FILES_PATH + "/" + G.APP_VERSION + "-" + System.currentTimeMillis() + ".stacktrace";
			PrintWriter out = new PrintWriter(new FileWriter(name));
			out.println(G.ANDROID_VERSION);
			out.println(G.PHONE_MODEL);
			e.printStackTrace(out);
			out.close();
		} catch (Exception ex) {
			Log.trace("EXH", ex);
		}
		if (null != previous)
			previous.uncaughtException(t, e);
	}
}
