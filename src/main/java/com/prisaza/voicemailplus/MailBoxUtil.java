/*
 * Syncs each configured account's mailbox with the server, stores the sync time and a quota
 * summary per account, and keeps the last mailbox's quota and message counts in instance fields.
 * Accounts above a usage threshold get a line appended to Warninfo. doEmptyTrash drops deleted,
 * unlocked messages: test and type-1 messages are removed only locally, and the rest are grouped
 * by DNIS and bulk-deleted on the server in batches of up to 15. Both paths first call
 * MessageStatusUpdater.updatethread so queued status changes go out first. A static flag, set
 * under the class lock, lets only one trash-emptying run proceed at a time.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.content.Intent;

import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MailBoxUtil {
	/**
	 * These hold usage percent, used MB and limit MB for the latest mailbox whose reply had a
	 * msg_info element; each such sync overwrites them.
	 */
	volatile public float Qper;
	volatile public float Quse;
	volatile public float Qlim;
	/**
	 * Each count sums four message kinds and is reset to zero before every parse.
	 */
	public int Deleted;
	public int NewMsgs;
	public int OldMsgs;
	/**
	 * One line is appended per over-threshold account and is not cleared here.
	 */
	public String Warninfo="";

	/**
	 * Accounts are synced one after another on the calling thread, and failures are not reported.
	 */
	public void syncBoxesThread(int type){
		if(AppConfig.AccountList==null)return;
		for(AccountEntry act: AppConfig.AccountList){
			syncMB(act.accountnumber,act.password,type);
		}
	}

	/**
	 * Type 0 asks for LISTMOBI and type 1 for LISTINFO. It returns false only when both tries
	 * fail, and true even if the reply lacks msg_info.
	 */
	public boolean syncMB(String act,String pw, int type){
		String request = "";

		if (type == 0)
			request = "action,LISTMOBI,dnis," + act + ",pw," + pw;
		if (1 == type)
			request = "action,LISTINFO,dnis," + act + ",pw," + pw;

		MessageStatusUpdater.updatethread();
			
		Document rxml = null;
		Log.i("MBUTIL", "Checking box: " + act);
		MiddleComm mc = new MiddleComm();
		mc.NOSESSION = true;
		int tries = 0;
		// A failed first try is retried once after a short pause; at most two server calls are
		// made per sync.
		while (2 > tries++) {
			Log.d("MBUTIL", "try #" + tries);
			// On the second try, this 500 ms pause follows the 1000 ms one, so the tries are about
			// 1.5 s apart.
			if (1 < tries) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			try {
				rxml = mc.get(null, null, AppConfig.MFE, request, null);
			} catch (Exception ex) {
				rxml = null;
				Log.trace("MBUTIL", ex);
			}
			if (rxml != null)
				break;
			if (2 > tries) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				continue;
			}
			Log.e("MBUTIL", "exiting: too many tries");
			return false;
		}
		// The sync time is recorded only after a reply was received.
		FileVMStore.setOption(".SyncTime_"+act,System.currentTimeMillis());
			
		Log.xml("MBUTIL",rxml);
			
		NodeList mb = rxml.getElementsByTagName("msg_info");
		
		if(mb!=null && mb.getLength() >0){
			NamedNodeMap mbinfo = mb.item(0).getAttributes();
			float qlim=0.0f;
			float quse=0.0f;
			Deleted=0;
			NewMsgs=0;
			OldMsgs=0;
			// A missing attribute or bad number stops parsing at that point, and values read so
			// far are kept; if deleted_sms is absent, Deleted holds three kinds while NewMsgs and
			// OldMsgs stay 0.
			try {
				// Bytes are converted to MB: 52428800 / 1024 / 1024 = 50.0.
				qlim = Float.parseFloat(mbinfo.getNamedItem("quota_limit").getNodeValue())/1024f/1024f;
				quse = Float.parseFloat(mbinfo.getNamedItem("quota_usage").getNodeValue())/1024f/1024f;
				Deleted += Integer.parseInt(mbinfo.getNamedItem("deleted_voicemails").getNodeValue());
				Deleted += Integer.parseInt(mbinfo.getNamedItem("deleted_faxes").getNodeValue());
				Deleted += Integer.parseInt(mbinfo.getNamedItem("deleted_callrecs").getNodeValue());
				Deleted += Integer.parseInt(mbinfo.getNamedItem("deleted_sms").getNodeValue());
				NewMsgs += Integer.parseInt(mbinfo.getNamedItem("new_voicemails").getNodeValue());
				NewMsgs += Integer.parseInt(mbinfo.getNamedItem("new_faxes").getNodeValue());
				NewMsgs += Integer.parseInt(mbinfo.getNamedItem("new_callrecs").getNodeValue());
				NewMsgs += Integer.parseInt(mbinfo.getNamedItem("new_sms").getNodeValue());	
				OldMsgs += Integer.parseInt(mbinfo.getNamedItem("old_voicemails").getNodeValue());
				OldMsgs += Integer.parseInt(mbinfo.getNamedItem("old_faxes").getNodeValue());
				OldMsgs += Integer.parseInt(mbinfo.getNamedItem("old_callrecs").getNodeValue());
				OldMsgs += Integer.parseInt(mbinfo.getNamedItem("old_sms").getNodeValue());
			} catch (Exception e){
	
			}
			// Used 46.5 MB of 50 MB gives 93.0; the rounding keeps two decimals, so 93.456 becomes
			// 9346 / 100 = 93.46.
			float usage = (quse / qlim) * 100f;
			usage = Math.round(usage * 100) / 100f;
			quse = Math.round(quse * 100) / 100f;
			qlim = Math.round(qlim * 100) / 100f;

			FileVMStore.setStringOption(".SyncInfo_"+act, quse + " MB of " + qlim + " MB (" + usage + "%) used");
			
			Log.d("MBUTIL","quota info: " + qlim + "/" + quse + ":" + usage);
	
			// A WarnMBSize of 0 turns off the configured limit, but anything above 92% always
			// warns; with a limit of 80, 85% warns.
			if ((0!=AppConfig.WarnMBSize && usage> AppConfig.WarnMBSize) || 92f<usage) {
				Warninfo+="Account "+act+" at "+usage+"%\n";
			}
	
			Quse=quse;
			Qlim=qlim;
			Qper = usage;
		}
		return true;
	}

	/**
	 * Returns false if another run is active, if the server phase threw, or if any deleted
	 * messages remain afterwards. Voicemails must not be null.
	 */
	public static boolean doEmptyTrash(Context context,VoicemailList Voicemails,boolean Update){
		// The test-and-set under the class lock keeps two callers from both starting.
		synchronized (MailBoxUtil.class) {
			if (AppConfig.IsEmptyingTrash)
				return false;
			AppConfig.IsEmptyingTrash = true;
		}
		FileVMStore.setOption(".DelTime",System.currentTimeMillis());
		MessageStatusUpdater.updatethread();
		boolean res=true;
		try {
				// Iterating from the end keeps removeElementAt from shifting indices not yet
				// visited.
				for(int j=Voicemails.size()-1; j>=0; j--) {
					if(Voicemails.elementAt(j).IsDeleted !=0 && Voicemails.elementAt(j).Locked==0) {			
						if (Voicemails.elementAt(j).isTest() || 1 == Voicemails.elementAt(j).MsgType) {
							Voicemails.elementAt(j).localPermDelete(false);
							Voicemails.removeElementAt(j);
						}
					}
				}
		}catch (Exception e3) {}
		try {
			// collect the distinct DNIS values of deleted, unlocked messages
			String deldnis[] = new String[Voicemails.size()];
			for (int j = Voicemails.size() - 1; j >= 0; j--) {
				if (Voicemails.elementAt(j).IsDeleted !=0 && Voicemails.elementAt(j).Locked == 0) {
					int i = 0;
					String dni = null;
					// deldnis is as long as the list, so it can hold every distinct value, and its
					// first null slot ends the filled part.
					for (; i < deldnis.length; i++) {
						dni = deldnis[i];
						if (null == dni) {
							deldnis[i] = Voicemails.elementAt(j).DNIS;
							break;
						}
						if (dni.equals(Voicemails.elementAt(j).DNIS))
							break;
					}
				}
			}
			String dni;
			int i;
			for(i=0;i<deldnis.length;i++){
				if(null==deldnis[i])
					break;
			}
			i=0;
			Voicemail trashVMs[] = new Voicemail[15];
			// Each pass handles one DNIS, and the loop stops when getNumDeleted(1) reports none
			// left or the filled part of deldnis ends.
			while (true) {
				int Deleted=(null!=Voicemails)?Voicemails.getNumDeleted(1):0;
				if (0 == Deleted || null == (dni = deldnis[i]))
					break;
				Log.d("MBUTIL", "Delete for dnis: " + dni);
				int j = 0;
				if(null!=Voicemails){
					int h = Voicemails.size() - 1;
					// permanently delete in batches of up to 15 messages per DNIS
					for (int x = h < 0 ? h - 1 : h; x >= 0; x--) {
						if (Voicemails.elementAt(x).IsDeleted !=0 && Voicemails.elementAt(x).Locked == 0
								&& Voicemails.elementAt(x).DNIS.equals(dni)) {
							trashVMs[j++] = Voicemails.elementAt(x);
						}
						// A batch is flushed when it reaches 15 or at index 0 with pending
						// entries; 20 matches give 15, then 5.
						if (15 == j || (x == 0 && j != 0)) {
							Voicemail.bulkPermDelete(trashVMs, dni);
							j = 0;
							// This scans the range the batch covered, top down, removing messages
							// now marked perm-deleted and cancelling their notifications; going
							// downward leaves lower indices unchanged.
							for (int y = h; y >= x; y--) {
								try {
									if (Voicemails.elementAt(y).IsPermDeleted !=0) {
										MessageService.cancelNotifications(context,Voicemail.notifyID(Voicemails.elementAt(y).DomainID));
										Voicemails.removeElementAt(y);						
									}
								} catch (Exception e2) {
									break;
								}
							}
							if(null==Voicemails)break;
							// The array is cleared so no earlier message is sent again.
							for (int mm = 0; 15 > mm; mm++)
								trashVMs[mm] = null;
							if (x != 0) {
								// The next batch's range starts just below this index.
								h = x-1;
							}
						}
					}
				}
				i++;
			}
		} catch (Exception ex) {
			Log.trace("MBUTIL", ex);
			res=false;
		}
		
		if(Update){
			Intent intenta = new Intent(context, SmsIntentReceiver.class);
			intenta.setAction("REFRESH");
			context.sendBroadcast(intenta);
		}
		// This releases the claim taken at the top.
		AppConfig.IsEmptyingTrash = false;
		if(Voicemails.getNumDeleted(0)>0)res=false;
		return res;
	}
}
