package com.prisaza.voicemailplus;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;
import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * This class implements the voicemail list service.
 **/
public final class MessageService extends Service implements VoicemailAppService {
	private static boolean Locked;
	public  static volatile VoicemailList WidgetVMListvmlist;

	static Context ServAppContext;

	static String DeviceNum = "";

	public static volatile String DIALEDNUMBER = "";
	public static volatile String TRUENUMBER = "";
	volatile String LASTNUMBER = "";
	boolean LoadingMessages;		// guards against concurrent loads

    public static long LastPushSent, LastPushRcv;

    static int pushtiming(Bundle extras) {
        LastPushSent = extras.getLong("sent");
        LastPushRcv = extras.getLong("recv");
        int delta = (int)(LastPushRcv - LastPushSent);
        Log.e("MS", "Time to recv = " + delta + "/" + UtilGenie.millstodatetime(LastPushSent * 1000, false));
        Log.pushlog(LastPushSent, LastPushRcv, NetInfo.contype(ServAppContext));
        if (300 < delta) {
            String del = "Push at " + UtilGenie.millstodatetime((LastPushSent * 1000), false)
                    + " delayed by " + UtilGenie.millsToMinSec(delta * 1000, false);
            if (null != MessageService.MainApp)
                MessageService.MainApp.SetTopText(del, 0, 4, 1,
                        System.currentTimeMillis() + (300000));   // 5 min
            else {
                AppConfig.NextTopText = del;
                AppConfig.NextTopTextAction = 4;
                AppConfig.NextTopTextID = 1;
                AppConfig.NextTopTextExpire = -300000L;
            }
        }
        return(delta);
    }

    static VoicemailAppService MainApp;
	//------------------------------------------

    private static String getcontact(String phone) {
		ContactGenie ContactList = new ContactGenie(ServAppContext.getContentResolver(), false);
		return(ContactList.contactName(phone));
	}
	//-----------------------------------------------------------------
	private static void resizeicon(int id) {
		switch (id) {
			case 0: resize(id, R.drawable.statlogo); break;

			case 2: resize(id, R.drawable.vm_new); break;
			case 3: resize(id, R.drawable.vm_old); break;
			case 4: resize(id, R.drawable.vm_del); break;

			case 5: resize(id, R.drawable.fx_new); break;
			case 6: resize(id, R.drawable.fx_old); break;
			case 7: resize(id, R.drawable.fx_del); break;

			case 8: resize(id, R.drawable.sm_new); break;
			case 9: resize(id, R.drawable.sm_old); break;
			case 10: resize(id, R.drawable.sm_del); break;

			case 11: resize(id, R.drawable.miss_new); break;
			case 12: resize(id, R.drawable.miss_old); break;
			case 13: resize(id, R.drawable.miss_del); break;

			case 14: resize(id, R.drawable.cr_new); break;
			case 15: resize(id, R.drawable.cr_old); break;
			case 16: resize(id, R.drawable.cr_del); break;
			default: break;
		}
	}
	//-----------------------------------------------------------------
	private Bitmap nocontact() {
		Bitmap def;
		def = BitmapFactory.decodeResource(getResources(), R.drawable.emptycontact);
		return(Bitmap.createScaledBitmap(def, 50, 50, true));
	}
	private Bitmap fvmpicon() {
		Bitmap def;
		def = BitmapFactory.decodeResource(getResources(), R.drawable.fvmplus_icon);
		return(Bitmap.createScaledBitmap(def, (int)(50 * AppConfig.ScaleDens), (int)(50 * AppConfig.ScaleDens), true));
	}
	//--------------------------------------------------------------------
	private void doaction(Intent intent) {
		String Domain = intent.getStringExtra("com.prisaza.voicemailplus.widget.MESSAGE");
		String vmid = null;
		if (null != Domain) {
			vmid = Domain;
		}
		String menu = intent.getStringExtra("com.prisaza.voicemailplus.widget.MENU");
		if (null != menu) {
			vmid = menu;
		}
		if ((null == vmid) || (null == WidgetVMListvmlist)) {
			Log.e("MS", "LWPROB: " + vmid + "/" + WidgetVMListvmlist);
			servicetoast("Whoops, there was a problem. Try agin?", Toast.LENGTH_LONG);
			updatewidgetthread();
			return;
		}
		int found = -1;
		int sz = WidgetVMListvmlist.size();
		for (int i = 0; i < sz; i++) {
			if (vmid.equals(WidgetVMListvmlist.elementAt(i).DomainID)) {
				found = i;
				break;
			}
		}
		if (-1 == found) {
			Log.e("MS", "DOMAINID NOT FOUND: " + vmid + " / " + sz);
			updatewidgetthread();
			return;
		}

		Voicemail vm = WidgetVMListvmlist.elementAt(found);

		if ((null != Domain) && (null != WidgetVMListvmlist)) {
			if (null != vm) {
				openmessage(vm, false);
			}
		} else if ((null != menu) && (null != WidgetVMListvmlist)) {
			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNM.cancel(Voicemail.notifyID(vm.DomainID));
			widgetmenu(vm, false, WidgetVMListvmlist.getNumByTypeAll());
		}
	}

	//-------------------------------------------------------
	void dofakevm(String msg) {
		int typex = 0;
		try {
			String num = "5555550100";
			String cnamx = getString(R.string.app_name);
			String duration = Integer.toString(msg.length());
			String domainid = "20200608114342000000TESTMSG";
			String notify = "";
			String[] m = msg.split("\n");
			if (null != m) {
				if ("HTTP".equals(m[0])) {
					typex = 8;
				}
				if ("SMS".equals(m[0])) {
					typex = 3;
				}
				if ("MISSED".equals(m[0])) {
					typex = 1;
				}
				if ("FAX".equals(m[0])) {
					typex = 2;
				}
				if ("CR".equals(m[0])) {
					typex = 4;
				}
				if ("MISSED".equals(m[0])) {
					typex = 1;
				}
				if ("VIDEO".equals(m[0])) {
					typex = 5;
				}
				if ("ORDER".equals(m[0])) {
					typex = 6;
				}
				if ("VIM".equals(m[0])) {
					typex = 7;
				}
				if (1 < m.length) {
					domainid = m[1];
					if (2 < m.length) {
						cnamx = m[2];
					}
					if (3 < m.length) {
						num = m[3];
					}
					if (4 < m.length) {
						duration = m[4];
					}
					if (5 < m.length) {
						notify = m[5];
					}
					if (6 < m.length) {
						msg = m[6];
					}
				}
			}
			Voicemail v = new Voicemail(null, "", domainid, DeviceNum, num, DeviceNum, cnamx, duration, msg, 1, 0, 1, 0, typex, null);
			FileVMStore.save(v);
			if ("Y".equals(notify)) {
				commonNotification(true, true, domainid);
			}
			updateWidgetWrapper();
		} catch (Exception ignored) {
		}
	}
	//-------------------------------------------------------
	// rewrites the call log entries of a placed call with the corrected number
	void updateentry(String curnumber, String newnumber, String name) {
		if ((null != newnumber) && (0 != newnumber.length())) {
			ContentValues newValues = new ContentValues();
			newValues.put("number", newnumber);
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				newValues.put("geocoded_location", "");
			}
			getContentResolver().update(Uri.parse("content://call_log/calls"), newValues, "number=?", new String[]{curnumber});
		}

		if ((null != name) && (0 != name.length())) {
			ContentValues newValues = new ContentValues();
			newValues.put("name", newnumber);
			int result = getContentResolver().update(Uri.parse("content://call_log/calls"), newValues, "name=?", new String[]{name});
			Log.e("MS", "Up res rows:" + result);
		}
	}
	//-------------------------------------------------------
	void updatecallthd(String curnum, String newnum, String name) {
		LASTNUMBER = "";
		TRUENUMBER = "";
		DIALEDNUMBER = "";
		Log.e("MS", "update: " + (String) curnum + "/" + (String) newnum);
		if ((0 != curnum.length()) && (0 != newnum.length())) {
			final Thread bthd = new Thread(new Runnable() {
				public void run() {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					if ((null != newnum) && (0 != newnum.length())) {
						try {
							ContactGenie.deleteContact(ServAppContext.getContentResolver(), "PF-> ", curnum);
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception ignored) {
					}
					try {
						updateentry(curnum, newnum, name);
					} catch (Exception ignored) {
						Log.trace("MS", ignored);
					}
				}
			}, "callThread");
			bthd.start();
		}
	}
	//--------------------------------------------------------------------

	// Reads all messages into memory to prepare for display
	private void getvmreplacementxthread(final boolean clearlist, VoicemailList SrcList, int account, CharSequence Search,
										 String SelectedActName, int[] Msgs, ContactGenie cg) {
		if (LoadingMessages) {
			Log.d("MS", "GETVMREP Already loading");
			return;
		}

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		try {
			LoadingMessages = true;
			Log.e("MS", "Start loading clist=" + clearlist + "/" + AppConfig.ClearList);
			File file = new File(FileVMStore.DATAFILE_DIR);
			String filenames[] = file.list(new FileVMStore.FVMS_VMFileFilter());
			int maxfiles = 0;
			if (null != filenames) {
				maxfiles = filenames.length;
			}
			if ((null == SrcList) || (clearlist) || (0 == SrcList.size())) {
				Log.e("MS", "Load/search");
				if (null == Search) {
					displayProgressCircle(getString(R.string.loading_msgs), 0);
				} else {
					displayProgressCircle(getString(R.string.searching), 0);
				}
			} else {
				Log.e("MS", "update msgs");
				displayProgressCircle(getString(R.string.updating), 0);
			}
			if ((null != SrcList) && (clearlist)) {
				SrcList.clearlist();
			}

			//  clear the obsoletes
			for (int i = SrcList.size() - 1; 0 <= i; i--) {
				File fx = new File(FileVMStore.DATAFILE_DIR, SrcList.elementAt(i).RecID);
				if (!fx.exists()) {
					SrcList.removeElementAt(i);
				}
			}

			String filtername = SelectedActName;
			String filternumber = "";
			ArrayList<AccountEntry> AccountListMsgs = null;
			if (null == Msgs) {
				AccountListMsgs = AppConfig.AccountList;
				if ((null != AccountListMsgs) && (0 < AccountListMsgs.size())) {
					Msgs = new int[AccountListMsgs.size()];
					if (0 < account) {
						if ((1 < AccountListMsgs.size()) && (account - 1 < AccountListMsgs.size())) {
							filternumber = AccountListMsgs.get(account - 1).accountnumber;
							filtername = AccountListMsgs.get(account - 1).accountname;
						} else {
							account = 0;
						}
					} else {
						if (1 == AccountListMsgs.size()) {
							filtername = AccountListMsgs.get(0).accountname;
						} else {
							filtername = getString(R.string.all);
						}
					}
				}
			}
			int existing = -1;
			char[] buff = new char[1048];

			for (int f = 0; f < maxfiles; f++) {
				try {
					File fx = new File(FileVMStore.DATAFILE_DIR, filenames[f]);
					String[] t = filenames[f].split("_", 5);
					int tlen = t.length;
					if (4 <= tlen) {
						if ((null != AccountListMsgs) && (0 < AccountListMsgs.size())) {
							ListIterator<AccountEntry> iterator = AccountListMsgs.listIterator();
							for (int z = 0; iterator.hasNext(); z++) {
								AccountEntry x = iterator.next();
								if ((x.accountnumber.equals(t[1])) || (x.accountnumber.equals(t[3]))) {
									Msgs[z]++;
									break;
								}
							}
						}
						if ((0 != account) && ((!t[1].equals(filternumber)) && (!t[3].equals(filternumber)))) {
							continue;
						}

						int isnew = 0;
						int isdel = 0;
						int locked = 0;
						int vttflag = 0, type = 0;
						String dStr = t[0];
						int domidlen = dStr.length() - 1;
						if (19 < domidlen) {
							switch (dStr.charAt(domidlen)) {
								case 'F':    // fax
									type = 2;
									break;

								case 'S':    // SMS
									if (AppConfig.NoSMS) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 3;
									break;

								case 'M':    // missed call
									if (AppConfig.NoMissed) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 1;
									break;

								case 'R':    // call recording
									if (AppConfig.NoCallRec) {
										try {
											fx.delete();
										} catch (Exception ignored) {
										}
										continue;
									}
									type = 4;
									break;

								case 'V':    // video
									type = 5;
									break;

								case 'O':    // order
									type = 6;
									break;

								default:
									// no action
									break;
							}
							if (0 != type) {
								dStr = dStr.substring(0, domidlen);
							}
						} else if (dStr.endsWith("V")) {    // short video ID
							dStr = dStr.substring(0, domidlen);
							type = 5;
						}
						try {
							existing = SrcList.contains2(dStr);
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}

						// if a match has a different filename, remove the existing one
						if (-1 != existing) {
							Voicemail vm = SrcList.elementAt(existing);
							if (!vm.RecID.equals(filenames[f])) {
								try {
									vm.localPermDelete(true);
									SrcList.removeElementAt(existing);
									existing = -1;
								} catch (Exception ignored) {
									Log.trace("MS", ignored);
									continue;
								}
							} else {
								// recreate date
								try {
									vm.makeDTS();
								} catch (Exception ignored) {
								}
								// reload the vtt if it is missing
								if ((0 != vm.VTTFlag) && (0 == vm.VTT.length()) || (3 == type)) {
									vm.VTT = FileVMStore.getVTT(vm.DomainID);
									if (null == vm.VTT) {
										vm.VTT = "";
									}
								}
								continue;
							}
						}

						String flags = "";
						if (4 < tlen) {
							flags = t[4];
						}
						isnew = flags.contains("N") ? 1 : 0;
						isdel = flags.contains("D") ? 1 : 0;
						locked = flags.contains("L") ? 1 : 0;
						try {
							FileInputStream fIn = new FileInputStream(fx);
							InputStreamReader isr = new InputStreamReader(fIn);

							String cnamx = "";
							String durx = "";
							int count2 = isr.read(buff, 0, buff.length);
							String data = "";
							String vttx = "";
							String vttend = null;
							if (0 < count2) {
								data = new String(buff);
							}
							if (0 < count2) {
								String[] vttx1 = data.substring(0, count2).split("!");
								int vttlen = vttx1.length;
								if (0 < vttlen) {
									cnamx = new String(vttx1[0]);
									if (1 < vttlen) {
										durx = new String(vttx1[1]);
									}
									if ((2 < vttlen) && ("1".equals(vttx1[2]))) {
										vttflag = 1;
									}
								}
							}
							isr.close();
							fIn.close();
							if ((0 != vttflag) || (3 == type)) {
								String fname = FileVMStore.DATAFILE_DIR + "/" + dStr + ".txt";
								if ((new File(fname)).exists()) {
									fIn = new FileInputStream(fname);
									isr = new InputStreamReader(fIn);
									count2 = isr.read(buff, 0, buff.length);
									if (0 < count2) {
										vttx = new String(buff);
										vttx = new String(vttx.substring(0, count2));
									} else {
										vttx = "";
									}
									if (3 == type) {
										String[] sms = vttx.split("\u0000");
										vttx = sms[0];
										if (1 < sms.length) {
											vttend = sms[1];    // conversation part
										}
									}
									isr.close();
									fIn.close();
								}
							}
							if (null != Search) {
								String v = "";
								if (null != vttx) {
									v = vttx.toLowerCase();
								}
								String c = null;
								if (null != cg) {
									c = cg.contactName(t[2]);
								}
								if (null != c) {
									cnamx = c;
								}
								if (!(t[1].contains(Search)) && !(t[2].contains(Search)) &&
										!(t[3].contains(Search)) && !(cnamx.toLowerCase().contains(Search)) &&
										!(v.contains(Search))) {
									continue;
								}
							}
							if (!AppConfig.MaxMem) {
								SrcList.addElement(new Voicemail(MessageService.this, filenames[f], new String(dStr),
										new String(t[1]), new String(t[2]), new String(t[3]),
										cnamx, durx, vttx, isnew, isdel, vttflag, locked, type, vttend));
							} else {
								SrcList.addElement(new Voicemail(MessageService.this, filenames[f], dStr,
										t[1], t[2], t[3],
										cnamx, durx, vttx, isnew, isdel, vttflag, locked, type, vttend));
							}
						} catch (Exception ignored) {
							Log.trace("MS", ignored);
						}
					}
				} catch (Exception ignored) {
					setStatusSafe(getString(R.string.corrupted_file) + " " + ignored.getMessage());
					Log.trace("MS", ignored);
				}
			} // end file loop


			Log.e("MS", "Done loading msgs/" + Locked);
			if (!Locked) {
				if (null != WidgetVMListvmlist) {
					contactupdate();
				}
			}
		} catch (Exception ignored) {
			Log.trace("MS", ignored);
		}
		LoadingMessages = false;
	}
	//--------------------------------------------------------------------
	private void contactupdate() {
		Thread SyncThd = new Thread(null, new Runnable() {
			public void run() {
				contactupdateWorker();
			}
		}, "contactupdate");
		SyncThd.start();
	}
}
