/*
 * Renders the plog file as an HTML table in a WebView created on every resume and destroyed on
 * every pause. Each line holds comma-separated sent and received times in seconds plus an optional
 * connection label. Lines are listed newest first, and delays over 30 seconds are bolded. An
 * unreadable or empty file yields a No Data row, and a malformed line ends the listing with a Data
 * ERROR row.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.and.R;

import java.io.BufferedReader;
import java.io.FileReader;

public class PushLog extends Activity {
	/**
	 * Created in onResume and set to null in onPause, so it exists only while the screen is
	 * resumed.
	 */
	WebView pwebview;
	FrameLayout frame;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override public void onPause(){
		super.onPause();
		// Detaches and destroys the WebView on every pause; onResume builds a fresh one.
		frame.removeAllViews();
		if (null != pwebview) {
			Log.e("WEBVIEW", "CLEANING");
			pwebview.removeAllViews();
			pwebview.clearCache(true);
			pwebview.freeMemory();
			pwebview.destroy();
			pwebview = null;
		}
	}
	
	@Override public void onResume() {
		super.onResume();
		
		setContentView(R.layout.pushinfo);
		frame = (FrameLayout) this.findViewById(R.id.textview1);
		
		// Built with the application context, so the view holds no reference to this activity.
		pwebview = new WebView(getApplicationContext());
		pwebview.getSettings().setAppCacheMaxSize(1);
		frame.addView(pwebview);
		
		pushinfo();
	}
	
	private void pushinfo(){
		String pushes = "";
		try {
			StringBuilder contents = new StringBuilder(4096);
			// Any read failure leaves the text empty, which leads to the No Data row.
			BufferedReader input =  new BufferedReader(new FileReader(AppConfig.MYDIR + "/plog"));
			String line = null;
			while ((line = input.readLine()) != null) {
				contents.append(line);
				contents.append('\n');
			}
			input.close();
			pushes = contents.toString();
		} catch (Exception e) {
		}
		String p[] = pushes.split("\n");
		StringBuilder log = new StringBuilder(8192);
		log.append("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=2 width = \"100%\">");
		log.append("<tr>");
		log.append("<td>");
		log.append("Delay");
		log.append("</td>");
		log.append("<td>");
		log.append("Sent");
		log.append("</td>");
		log.append("<td>");
		log.append("Recv");
		log.append("</td>");
		log.append("<td>");
		log.append("Connection");
		log.append("</td>");
		log.append("</tr>");
		
		// Only the first line is tested here; blank or comma-less later lines are skipped in the
		// loop.
		if ((0 == p.length) || (null == p[0]) || (false == p[0].contains(","))) {
			log.append("<tr><td>No Data</td></tr>");
		}
		
		try {
			// most recent is at the end
			for (int i=p.length-1; i>=0; --i) {
				if ((null == p[i]) || (0 == p[i].length()) || (-1 == p[i].indexOf(','))) {
					continue;
				}
				String r[] = p[i].split(",");
				// A non-numeric field throws, and so does "a," because split drops the trailing
				// empty field, leaving r[1] out of range. The catch then adds Data ERROR and drops
				// all older lines.
				Long sent = Long.valueOf(r[0]);
				Long recv = Long.valueOf(r[1]);
				// Times are seconds, as the *1000 conversions show: sent 100 and recv 145 give a
				// delta of 45, over 30, so the row is bold.
				int delta = (int) (recv-sent);
				
				String bld = "";
				if (30 < delta) {
					bld = "<b>";
				}
				
				String con = "";
				if (2 < r.length) {
					con = r[2];
				}
				
				log.append("<tr>");
				log.append("<td>" + bld);
				log.append(UtilGenie.millsToMinSec(delta*1000, false) + "</td>");
				log.append("<td>" + bld);
				log.append(UtilGenie.millstodatetime(sent*1000, true) + "</td>");
				log.append("<td>" + bld);
				log.append(UtilGenie.millstodatetime(recv*1000, true) + "</td>");
				log.append("<td>" + bld);
				log.append(con);
				if (30 < delta) {
					log.append("</b>");
				}
				log.append("</td>");
				log.append("</tr>");
			}
		} catch (Exception e1) {
			log.append("</tr><tr><td>Data ERROR</td></tr>");
		}
		
		log.append("</table>");
		pwebview.loadData(log.toString(), "text/html", "US-ASCII");
	}
}
