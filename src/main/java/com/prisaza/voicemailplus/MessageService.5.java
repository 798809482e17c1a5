/*
 * Refreshes every home-screen widget variant of the voicemail app from one shared message list,
 * and holds helpers for icon scaling, network checks, a repeating alarm and ending a call.
 * updateWidgets reloads the static WidgetVMListvmlist, applies any pending delete toggle, counts
 * new, old and deleted messages, then builds RemoteViews for each widget class that has instances.
 * The static Widget* fields carry the selected message and the navigation request between passes,
 * so callers set WidgetDirection, WidgetMulti or WidgetDomainid before calling updateWidgets.
 * ICONSSM caches scaled status icons that the composite contact pictures share.
 */
package com.prisaza.voicemailplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.RemoteViews;

import com.android.internal.telephony.ITelephony;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VVMAppWidget;
import com.prisaza.voicemailplus.and.VVMAppWidget_Select;
import com.prisaza.voicemailplus.and.VVMAppWidget_big;
import com.prisaza.voicemailplus.and.VVMAppWidget_big_NewPlay;
import com.prisaza.voicemailplus.and.VVMVIMWidget;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.ui.LargePlayer;

final public class MessageService extends Service implements VoicemailAppService {
	
	/**
	 * Static so the static helpers resize and endCall, and widget code outside this instance, can
	 * reach resources and AppWidgetManager.
	 */
	static Context ServAppContext;
	
	/**
	 * Navigation request read by getmessagebymode; updateWidgets resets it to 0 after every pass,
	 * and only a 0 value refreshes the VIM, small, big and NewPlay widgets.
	 */
	static int WidgetDirection = 0;
	static int WidgetElement = 0;
	/**
	 * When nonzero, the next pass flips the deleted state of the message matching WidgetDomainid,
	 * then clears this flag so the toggle happens once.
	 */
	static int WidgetMulti = 0;
	/**
	 * Set to 1 whenever any widget id is updated; nothing here sets it back to 0.
	 */
	static public int hasWidgets = 0;
	private static boolean Locked = false;
	/**
	 * Remembers the selected message by DomainID rather than by index, so the selection survives
	 * reloads that shift positions.
	 */
	static public String WidgetDomainid = null;
	static public volatile VoicemailList WidgetVMListvmlist = null;
	/**
	 * Lazily filled cache of scaled status icons, indexed by status plus a per-message-type
	 * offset; each index must stay below 18.
	 */
	static public volatile Bitmap[] ICONSSM = new Bitmap[18];
	
	void updateWidgets() {
		int widgetmode = AppConfig.WidgetMode;
		Log.d("MS", "update widgets!");
		boolean PWOK = true;
		int numnew = 0;
		int numdeleted = 0;
		int total;
		Voicemail VM = null;
		Bitmap cPIC = null;
		Bitmap PIC = null;
		Bitmap PIC2 = null;
		String name = null;
		// Released in the last step of updateWidgets, after the try block, so the observer is
		// freed even when an update throws.
		ContactGenie ContactList = new ContactGenie(getContentResolver(), false);
		RemoteViews updateViews = null;
		try {
			if (WidgetVMListvmlist == null) 
				WidgetVMListvmlist = new VoicemailList();
			// Reloads the shared list in place before any counts are taken; everything below reads
			// this refreshed snapshot.
			getvmreplacementxthread(false, WidgetVMListvmlist, 0, null, null, null,
					ContactList);
			if (WidgetMulti != 0) {
				int i = WidgetVMListvmlist.contains2(WidgetDomainid);
				if (-1 != i) {
					if (WidgetVMListvmlist.elementAt(i).IsDeleted != 0)
						WidgetVMListvmlist.elementAt(i).undelete();
					else
						WidgetVMListvmlist.elementAt(i).delete();
				}
				WidgetMulti = 0;
			}
			VoicemailList.MsgTypes msgTypes = WidgetVMListvmlist.getNumByTypeAll();
			numnew = msgTypes.newmsgs;
			numdeleted = msgTypes.del;
			total = msgTypes.total;
			// For example total 10, deleted 2, new 3 gives old 5.
			int old = total - numdeleted - numnew;
			SetBadge.setBadge(ServAppContext, numnew);
			// In mode 1 with no new messages there is nothing to point at, so this pass falls back
			// to mode 0 without changing AppConfig.WidgetMode.
			if (1 == AppConfig.WidgetMode)
				if (numnew == 0)
				widgetmode = 0;
			
			WidgetElement = WidgetVMListvmlist
					.getmessagebymode(widgetmode, WidgetDirection, WidgetDomainid,
							numnew, total);
			// Only a valid index moves the remembered DomainID; -1 or an out-of-range result keeps
			// the previous selection.
			if (-1 < WidgetElement && 0 < total && WidgetElement < total)
				WidgetDomainid = WidgetVMListvmlist.elementAt(WidgetElement).DomainID;
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(ServAppContext);

			String header;
			if (1 != numnew)
				header = numnew + " " + getString(R.string.new_messages);
			else
				header = "1 " + getString(R.string.new_message);
			if (WidgetDirection == 0) {
				int[] vapids = appWidgetManager.getAppWidgetIds(new ComponentName(
						ServAppContext, VVMVIMWidget.class));
				for (int i = 0; i < vapids.length; i++) {
					if (vapids[i] != 0) {
						updateViews = VVMVIMWidget.buildUpdate(ServAppContext);
						appWidgetManager.updateAppWidget(vapids[i], updateViews);
						hasWidgets = 1;
					}
				}
				String text = null;
				int[] apids = appWidgetManager.getAppWidgetIds(new ComponentName(
						ServAppContext, VVMAppWidget.class));
				// The views are built once on the first nonzero id and reused for every later id,
				// since all small widgets show the same counts.
				for (int i = 0; i < apids.length; i++) {
					if (apids[i] != 0) {
						// With the counts above the text is "3\n5\n2"; the deleted line is dropped
						// when nothing is deleted.
						if (text == null) {
							if (numdeleted > 0)
								text = numnew + "\n" + old + "\n" + numdeleted;
							else
								text = numnew + "\n" + old;
							updateViews = VVMAppWidget.buildUpdate(ServAppContext, text);
						}
						appWidgetManager.updateAppWidget(apids[i], updateViews);
						hasWidgets = 1;
					}
				}
				String pw = FileVMStore.getStringOption(".Reg");
				// A set ".Reg" option or the Locked flag empties the shared list and marks PWOK
				// false, which is passed on to updatelistwidget.
				if (Locked || (pw != null && pw.length() > 0)) {
					PWOK = false;
					WidgetVMListvmlist = new VoicemailList();
				}
				
				text = getString(R.string.no_messages) + "\n \n";
				int[] Bapids = appWidgetManager
						.getAppWidgetIds(new ComponentName(this, VVMAppWidget_big.class));
				// Shows the first list element as the last message; otherwise the big widget keeps
				// the no-messages text.
				if (0 != total && !Locked && Bapids.length > 0) {
					VM = WidgetVMListvmlist.elementAt(0);
					name = null;
					// Name lookup order: contact name by ANI when no contact is linked, then CNAM
					// if non-empty, then the formatted number.
					if (0 == VM.ContactID && null != ContactList)
						name = ContactList.contactName(VM.ANI);
					if (null == name) {
						if (VM.CNAM == null || VM.CNAM.length() == 0)
							name = VM.ANIFormatted;
						else
							name = VM.CNAM;
					}
					text = getString(R.string.last) + " " + VM.DS + " " + VM.TS
							+ "\n" + getString(R.string.from) + " " + name + "\n";
				}
				if (Bapids.length > 0) {
					updateViews = VVMAppWidget_big.buildUpdate(ServAppContext,
							header, text);
					for (int x : Bapids) {
						if (x != 0) {
							appWidgetManager.updateAppWidget(x, updateViews);
							hasWidgets = 1;
						}
					}
				}
				int[] Bpapids = appWidgetManager
						.getAppWidgetIds(new ComponentName(ServAppContext,
								VVMAppWidget_big_NewPlay.class));
				if (Bpapids.length > 0) {
					if (0 != total && 0 < numnew && !Locked) {
						// Picks the newest unheard message rather than the selected one, so this
						// widget always offers the next new message to play.
						int x = WidgetVMListvmlist.getnewest();
						Log.d("MS", "First new " + x);
						VM = WidgetVMListvmlist.elementAt(x);
						name = null;
						if (0 == VM.ContactID && null != ContactList) {
							name = ContactList.contactName(VM.ANI);
							if (null != name) {
								// Caches the contact id found by the lookup on the message, which
								// lets the picture lookup below run.
								VM.ContactID = ContactList.LastID;
							}
						}
						if (null == name) {
							if (VM.CNAM == null || VM.CNAM.length() == 0)
								name = VM.ANIFormatted;
							else
								name = VM.CNAM;
						}
						if (4 == VM.MsgType) {
							// Part recordings are shortened to 20 characters before the part
							// label, e.g. a long name for part 2 ends in " (P2)".
							if (20 < name.length())
								name = name.substring(0, 20);
							name += " (P" + VM.RecordingPart + ")";
						}
						text = getString(R.string.widg_new) + " " + VM.DS + " " + VM.TS
								+ "\n" + getString(R.string.from) + " " + name + "\n";

						if (0 != total && 0 < numnew && 0 < VM.ContactID) {
							cPIC = null;
							if (null != ContactList)
								cPIC = ContactList.newfindContactPic(getContentResolver(),
										VM.ContactID);
							if (null != cPIC)
								PIC = Bitmap.createScaledBitmap(cPIC, 50, 50, true);
						}
						// Falls back to a 50x50 copy of the no-contact image when there is no
						// linked contact or no contact photo.
						if (null == PIC) {
							try {
								PIC = Bitmap
										.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(PIC);
								canvas.drawBitmap(nocontact(), 0, 0, null);
							} catch (Exception e) {
								Log.trace("MS", e);
							}
						}
						// Status icon index is offset by message type
						int Status = VM.getStatus();
						switch (VM.MsgType) {
						case 1:
							Status += 9;
							break;
						case 2:
							Status += 3;
							break;									
						case 3:
							Status += 6;
							break;

						case 4:
							Status += 12;
							break;
						}

						int w = PIC.getWidth(), h = PIC.getHeight();
						// The rounder mask is a red rounded rectangle; drawn last with DST_IN it
						// keeps only the pixels inside the rounded shape, turning PIC2's corners
						// transparent.
						Bitmap rounder = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(rounder);
						Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						xferPaint.setColor(Color.RED);
						canvas.drawRoundRect(new RectF(0, 0, w, h), 10.0f,
								10.0f, xferPaint);
						xferPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.DST_IN));
						PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas resultCanvas = new Canvas(PIC2);
						resultCanvas.drawBitmap(PIC, 0, 0, null);
						// Icons are scaled on first use through resizeicon and reused by later
						// passes.
						if (ICONSSM[Status] == null)
							resizeicon(Status);
						resultCanvas.drawBitmap(ICONSSM[Status], 0,
								PIC.getHeight() - ICONSSM[Status].getHeight(), null);
						if (VM.Locked != 0) {
							Bitmap Lock = BitmapFactory.decodeResource(
									getResources(), R.drawable.ic_lock);
							Lock = Bitmap.createScaledBitmap(Lock, 50, 50, true);
							resultCanvas.drawBitmap(Lock, 0, 0, null);
						}
						// The mask must be drawn after the picture, icon and lock, because DST_IN
						// clips everything already on the canvas.
						if (!AppConfig.norounder)
							resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

						PIC = PIC2;
					} else if (Locked) {
						text = getString(R.string.applocked);
					} else {
						name = null;
						PIC = fvmpicon();
						text = getString(R.string.widg_old) + " " + old + "\n"
								+ getString(R.string.widg_del) + " " + numdeleted + " \n";
					}
					// The click handler is attached only when there is a new message to open;
					// otherwise the views carry none.
					updateViews = VVMAppWidget_big_NewPlay.buildUpdate(ServAppContext,
							header, text, PIC);
					if (numnew > 0 && !Locked) {
						Intent detailIntent = new Intent(ServAppContext, LargePlayer.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						detailIntent.setAction(Intent.ACTION_MAIN);

						detailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						detailIntent.putExtra("id", VM.DomainID);
						detailIntent.putExtra("fromname", name);
						detailIntent.putExtra("contactid", VM.ContactID);
						detailIntent.putExtra("filename", VM.getVMFilename());
						detailIntent.putExtra("widget", true);

						PendingIntent pending = PendingIntent.getActivity(ServAppContext,
								0, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						updateViews.setOnClickPendingIntent(R.id.widget_big_newplay,
								pending);
					}
					for (int x : Bpapids) {
						if (x != 0) {
							appWidgetManager.updateAppWidget(x, updateViews);
							hasWidgets = 1;
						}
					}
				}
			}
			// Cleared before the select widget is built, so one navigation request moves the
			// selection only once.
			WidgetDirection = 0;

			int[] Spapids = appWidgetManager
					.getAppWidgetIds(new ComponentName(ServAppContext,
							VVMAppWidget_Select.class));
			if (Spapids.length > 0) {
				// In browse mode the header shows the position, e.g. WidgetElement 2 of 7 messages
				// gives "3 of 7"; in new-message mode it keeps the new-count header.
				if ((widgetmode == 0) && (-1 != WidgetElement)) {
					if (total > 0)
						header = (WidgetElement + 1) + " " + getString(R.string.of) + " "
								+ total;
					else
						header = getString(R.string.no_messages);

				}
				int buttons = 1;
				String text;
				VM = null;
				PIC = null;
				if (0 != total && !Locked && -1 != WidgetElement) {
					VM = WidgetVMListvmlist.elementAt(WidgetElement);
					if (null == VM)
						VM = WidgetVMListvmlist.elementAt(0);
					name = null;
					if (0 == VM.ContactID && null != ContactList) {
						// This widget looks the contact up by formatted number and stores the id
						// from newlookupid, unlike the NewPlay widget, which uses the raw ANI.
						name = ContactList.contactName(VM.ANIFormatted);
						if (null != name) {
							VM.ContactID = ContactList.newlookupid(VM.ANIFormatted);
						}
					}
					String number = VM.ANIFormatted;
					if (null == name) {
						if (VM.CNAM == null || VM.CNAM.length() == 0) {
							// When the name already is the number, the number line is blanked so
							// the same digits are not shown twice.
							name = VM.ANIFormatted;
							number = " ";
						} else
							name = VM.CNAM;						
					}
					if (4 == VM.MsgType) {
						if (20 < name.length())
							name = name.substring(0, 20);
						name += " (P" + VM.RecordingPart + ")";
					}

					text = VM.DS + "  " + VM.TS + "\n" + name + "\n" + number + "\n";

					if (0 != total && 0 < VM.ContactID) {
						cPIC = null;
						if (null != ContactList)
							cPIC = ContactList.newfindContactPic(getContentResolver(),
									VM.ContactID);
						if (null != cPIC)
							PIC = Bitmap.createScaledBitmap(cPIC, 50, 50, true);
					}
					if (null == PIC) {
						try {
							PIC = Bitmap
									.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(PIC);
							canvas.drawBitmap(nocontact(), 0, 0, null);
						} catch (Exception e) {
							Log.trace("MS", e);
						}
					}
					// Status icon index is offset by message type
					int Status = VM.getStatus();
					switch (VM.MsgType) {
					case 1:
						Status += 9;
						break;
					case 2:
						Status += 3;
						break;																	
					case 3:
						Status += 6;
						break;
					case 4:
						Status += 12;
						break;
						
					}
					int w = PIC.getWidth(), h = PIC.getHeight();
					Bitmap rounder = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rounder);
					Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					xferPaint.setColor(Color.RED);
					canvas.drawRoundRect(new RectF(0, 0, w, h), 10.0f,
							10.0f, xferPaint);
					xferPaint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.DST_IN));
					PIC2 = Bitmap.createBitmap(PIC.getWidth(), PIC.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas resultCanvas = new Canvas(PIC2);
					resultCanvas.drawBitmap(PIC, 0, 0, null);
					if (ICONSSM[Status] == null)
						resizeicon(Status);
					resultCanvas.drawBitmap(ICONSSM[Status], 0,
							PIC.getHeight() - ICONSSM[Status].getHeight(), null);
					if (VM.Locked != 0) {
						Bitmap Lock = BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_lock);
						Lock = Bitmap.createScaledBitmap(Lock, 50, 50, true);
						resultCanvas.drawBitmap(Lock, 0, 0, null);
					}
					if (!AppConfig.norounder)
						resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

					PIC = PIC2;
				} else if (Locked) {
					text = getString(R.string.applocked);
				} else {
					name = null;
					PIC = fvmpicon();
					text = getString(R.string.widg_old) + " " + old + "\n"
							+ getString(R.string.widg_del) + " " + numdeleted + "\n \n";
				}
				// Button count is 2 when fewer than two messages are available to step through in
				// the current mode, 0 when the list is empty, and otherwise 1; a locked app always
				// keeps 1.
				if (!Locked) {
					if ((1 == widgetmode) && (2 > numnew))
						buttons = 2;
					else if ((0 == widgetmode) && (2 > total))
						buttons = 2;
					if (0 == total)
						buttons = 0;
				}
				updateViews = VVMAppWidget_Select.buildUpdate(ServAppContext, header,
						text, PIC, buttons, VM);
				if (null != VM && total > 0) {
					if (!Locked) {
						Intent detailIntent = new Intent(ServAppContext, LargePlayer.class);
						// SINGLE_TOP and CLEAR_TOP reuse an open player instead of stacking a new
						// one on each tap.
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						detailIntent.putExtra("id", VM.DomainID);
						detailIntent.putExtra("fromname", name);
						detailIntent.putExtra("contactid", VM.ContactID);
						detailIntent.putExtra("filename", VM.getVMFilename());
						detailIntent.putExtra("widget", true);
						
						PendingIntent pending = PendingIntent.getActivity(ServAppContext,
								0, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						updateViews.setOnClickPendingIntent(R.id.widget_big_select,
								pending);
					}
				}
				for (int x : Spapids) {
					if (x != 0) {
						appWidgetManager.updateAppWidget(x, updateViews);
						hasWidgets = 1;
					}
				}
			}
			// The list widget is refreshed only on platforms after Honeycomb.
			if (AppConfig.OsPostHoney) 
				updatelistwidget(appWidgetManager, total, numnew, old, numdeleted, PWOK);
			
		} catch (Exception e) {
			Log.trace("MS", e);
		}
		if (null != ContactList)
			ContactList.releaseObserver();
		Log.e("MS", "Updatewidgets END");
	}

	
	/**
	 * Decodes drawable r and scales it to a square of 25 times AppConfig.ScaleDens pixels, e.g.
	 * ScaleDens 1.5 gives about 37 pixels per side, storing it in ICONSSM[id]; a failed decode
	 * leaves the slot unchanged.
	 */
	static private void resize(int id, int r) {
		try {
			Bitmap p = BitmapFactory.decodeResource(ServAppContext.getResources(), r);
			if (p != null) {
				Matrix matrix = new Matrix();
				int width = p.getWidth();
				int height = p.getHeight();
				matrix.reset();
				matrix.postScale((25.0f * AppConfig.ScaleDens) / width,
						(25.0f * AppConfig.ScaleDens) / height);

				ICONSSM[id] = Bitmap.createBitmap(p, 0, 0, width, height, matrix, true);
			}
		} catch (Exception e) {
			Log.trace("MS", e);
		}
	}

	/**
	 * Returns false with no active network or on any exception; wifionly takes precedence, so when
	 * both flags are set only the network type is checked and roaming is ignored.
	 */
	private boolean availableNetwork(boolean noroam, boolean wifionly) {

		boolean ok = true;
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info == null) {
				Log.d("MS", "No Network");
				ok = false;
			} else {
				Log.d("MS","net info: " + info.getType() + "/" + info.isRoaming());
				if (wifionly||noroam) {
					if (wifionly) {
						if (ConnectivityManager.TYPE_WIFI != info.getType()) 
								ok = false;
					} else {
						if (info.isRoaming()) ok = false;
					}
				}
			}
		} catch (Exception e) {
			Log.trace("MS",e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Schedules a repeating wall-clock wakeup alarm, type 0 being RTC_WAKEUP, that broadcasts the
	 * "ALARM" action to SmsIntentReceiver every 480000 ms (eight minutes), starting eight minutes
	 * from now.
	 */
	private void setAlarm() {
		Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("ALARM");
		PendingIntent Alarmpi = PendingIntent.getBroadcast(
				getApplicationContext(), 1, intent, 0);
		AlarmManager AlarmMan = (AlarmManager) getSystemService("alarm");
		AlarmMan.setRepeating(0, System.currentTimeMillis() + 480000, 480000, Alarmpi);
	}


	static ITelephony iTelephony = null;
	
	/**
	 * Returns true whenever no exception reaches the catch, so a null iTelephony also yields true.
	 */
	static boolean endCall() {
		boolean b = false;
		Log.e("MS", "ENDING CALL");
		if (Looper.getMainLooper() == null)
			Looper.prepare();
		try {
			if (iTelephony != null)
				iTelephony.endCall();
			b = true;
		} catch (Exception e) {
			Log.trace("MS", e);
		}
		return b;
	}


}

// vim: softtabstop=0 noexpandtab shiftwidth=4 tabstop=4 syntax=java
