/*
 * Holds one message record and everything done to it: the first constructor parses a '!'-separated
 * notification line, or applies a status change to a message already in a VoicemailList, and the
 * other two rebuild records from stored fields, with FileVMStore persisting them. Status actions
 * such as delete, lock and setPlayed store the record, refresh the inbox and report a numeric code
 * through MessageStatusUpdater. Media and transcription text are fetched over MiddleComm on worker
 * threads whose references live in the static GetterThd and VTTGetterThd fields. play and showText
 * start such a fetch when no local copy exists, and play again once it arrives. The first 14
 * characters of DomainID are read as a timestamp, shifted by tzOffset and formatted into DS and TS
 * using the shared static DF, TF and time objects.
 */
package com.prisaza.voicemailplus;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

// Voicemail data class
@SuppressLint("DefaultLocale")
public final class Voicemail
{
	/**
	 * Application service used for context strings, progress, notifications and playback; null is
	 * tolerated only where the code tests for it, such as update and the getter threads.
	 */
	public VoicemailAppService App;

	/**
	 * 1 when the message timestamp falls on the current local day and year, else 0; set by
	 * makeDTS.
	 */
	public int TODAY;
	/**
	 * One Time object shared by makeDTS and msglutime; each call overwrites its fields before
	 * reading them.
	 */
	static final Time time = new Time();
	/**
	 * Whole-hour difference between the local zone and America/New_York; -999 means not yet
	 * computed, and makeDTS computes it on first use.
	 */
	static int tzOffset = -999;
	/**
	 * DS and TS hold the formatted date and time from makeDTS; cleancnam keeps CNAM to at most 19
	 * characters; VTT holds the decoded transcription or SMS text.
	 */
	public String DS,TS,CNAM="",VTT="", RawCID="";
	/**
	 * Flags are 0 or 1, and a new message starts unplayed with IsNew 1; VTTFlag above zero means a
	 * transcription can be fetched.
	 */
	public int IsNew = 1,IsChecked,VTTFlag;
	public volatile int IsSelected;
	/**
	 * A nonzero syncflag stops status actions from being reported through MessageStatusUpdater.
	 */
	public int Locked,syncflag;
	/**
	 * Set to 1 by play while the transcription is fetched ahead of audio, so the second play call
	 * skips that fetch.
	 */
	int Playpass;
	/**
	 * Values of zero or below make PIC return null without a lookup.
	 */
	public long ContactID = -1;
	/**
	 * Locale date and time formatters, created once from the app context and shared by all
	 * instances.
	 */
	static DateFormat DF,TF;
	/**
	 * -1 means not parsed; msgTypeDesc maps 0 to 5 and 7 to resource strings, and the parsing
	 * constructor sets -666 or -729 for change lines that create no new message.
	 */
	public int MsgType = -1,Account = -1;
	public volatile int IsPermDeleted;
	/**
	 * Message id; its first 14 characters are read as a timestamp, and notifyID is built from its
	 * digits.
	 */
	public volatile String DomainID;
	public String DNIS, ANI, OCN,Duration, ANIFormatted, CalledNumFormatted;
	public volatile int IsDeleted;
	/**
	 * Wall-clock time the message was parsed from a notification; VM_TEXT_Getter retries only
	 * within 3 minutes of it, and both stored-field constructors leave it 0.
	 */
	public long NotificationDTS;
	/**
	 * Call-recording part: one more than the number after the last '-' in DomainID, or 1 when
	 * there is no dash.
	 */
	public int RecordingPart;
	/**
	 * RecID is the store file name built by getVMFilename; ConvId is the SMS conversation id.
	 */
	public String ConvId,RecID;
	
	//constructs voicemail from contents of a message
	public Voicemail(VoicemailAppService app, String MSG,VoicemailList Kurrent) 
	{
		// Fields are DomainID, DNIS, ANI, OCN, CNAM and Duration, then optional VTTFlag at index 6
		// and raw caller id at index 8; newlines count as separators too. Any exception, such as a
		// non-numeric VTTFlag, sets MsgType back to -1 in the catch.
		try 
		{
			App = app;
			initDataServices();
			if (-1 != MSG.indexOf('\n'))
				MSG = MSG.replace('\n', '!');
			// Six fields are the minimum; shorter lines are only logged.
			final String LDATA[] = MSG.split("!");
			if (6 <= LDATA.length)
			{
				DomainID = LDATA[0];
				// Trailing type letters are stripped one at a time, each test seeing what the
				// previous one left, with L2 tracking the shortened length; for example, an id
				// ending in "RF" loses F and then R and ends as type 4.
				int L2 = DomainID.length();
				if (DomainID.endsWith("F"))
				{
					MsgType = 2;
					DomainID = DomainID.substring(0,--L2);
				}
				if (DomainID.endsWith("R"))
				{
					// Types disabled in AppConfig return before anything is saved.
					if (AppConfig.NoCallRec)
						return;
					MsgType = 4;
					DomainID = DomainID.substring(0,--L2);
				}
				if (DomainID.endsWith("M"))
				{
					if (AppConfig.NoMissed)
						return;
					MsgType = 1;
					DomainID = DomainID.substring(0,--L2);
				}
				if (DomainID.endsWith("S"))
				{
					if (AppConfig.NoSMS)
						return;
					MsgType = 3;
					DomainID = DomainID.substring(0,--L2);
				}
				if (DomainID.endsWith("I"))
				{
					MsgType = 7;
					DomainID = DomainID.substring(0,--L2);
				}
				else
				{
					// A DomainID containing VIDEO is type 5 even without a V suffix; only a real
					// trailing V is stripped.
					if (DomainID.endsWith("V")||DomainID.contains("VIDEO"))
					{
						MsgType = 5;
						if (DomainID.endsWith("V"))
							DomainID = DomainID.substring(0,--L2);
					}
					if (DomainID.endsWith("O"))
					{
						MsgType = 6;
						DomainID = DomainID.substring(0,--L2);
					}
					// A z suffix marks a change to a message already listed rather than a new
					// message; field 2 names the change.
					if (DomainID.endsWith("z"))
					{
						DomainID = DomainID.substring(0,--L2);
						// Z as the change only sets the marker -666 and touches nothing else.
						if ("Z".equals(LDATA[2]))
							MsgType = -666;							
						else if (Kurrent != null)
						{
							final int pos = Kurrent.contains2(DomainID);
							// The index of field 2 in this string selects the change: N and O set
							// new or played, L and U lock or unlock, D and d set or clear deleted,
							// and P deletes locally; for example, "U" is index 3 and clears
							// Locked.
							final String opts = "NOLUDdP";
							if (-1 != pos)
							{
								int what = opts.indexOf(LDATA[2]);
								final Voicemail vm = Kurrent.elementAt(pos);
								switch (what)
								{
								case -1: Log.d("FVMVM", "invalid change type");
									return;
								case 0: vm.IsNew = 1; break;
								case 1: vm.IsNew = 0; break;
								case 2: vm.Locked = 1; break;
								case 3: vm.Locked = 0; break;
								case 4: vm.IsDeleted = 1; break;
								case 5: vm.IsDeleted = 0; break;
								// Permanent delete returns at once, skipping the notification
								// cancel and the store update below.
								case 6: vm.localPermDelete(false);
									IsPermDeleted = 1;
									MsgType = -729;
									return;
								}
								// A message now marked played has its notification cancelled,
								// using the id notifyID computes from its DomainID.
								if (vm.IsNew == 0)
								MessageService.cancelNotifications(App.getContext().getApplicationContext(), notifyID(vm.DomainID));
								vm.update(true);
								// -729 marks this object as a change line that stored nothing
								// itself.
								MsgType = -729;
							}
							else Log.e("FVMVM", "Couldn't find domainid:"+DomainID);
						}
					}
					else
					{
						// An id whose last character is not a digit is accepted only as a test fax
						// (type 2) or test voicemail (type 0); anything else is skipped.
						if (!UtilGenie.isDigits(DomainID.substring(L2-1)))
						{
							if (DomainID.endsWith("TESTFAX"))
								MsgType = 2;
							else if (DomainID.contains("FVMPLUSTEST") || DomainID.contains("FVMPTEST"))
								MsgType = 0;
							else
							{
								Log.d("FVMVM", "Skipping unknown type: "+DomainID);
								return;
							}
						}
						// A DomainID already in the list is neither filled in nor saved again.
						if (Kurrent != null && -1 != Kurrent.contains2(DomainID))
						{
							Log.d("FVMVM", "Dupe");
							return;
						}
						// Ids shorter than 5 characters are dropped without saving.
						if (5 <= DomainID.length())
						{
							if (-1 == MsgType)
								MsgType = 0;
							DNIS = LDATA[1];
							ANI = LDATA[2];
							OCN = LDATA[3];
							CNAM = LDATA[4];
							Duration = LDATA[5];
							VTTFlag = 0;
							// Call recordings keep CNAM exactly as sent and take no VTTFlag; every
							// other type cleans CNAM and reads optional field 6.
							if (4 != MsgType)
							{
								cleancnam(CNAM);
								if (7 <= LDATA.length)
									VTTFlag = Integer.parseInt(LDATA[6]);
							}
							else
							{
								// For example, an id ending "-0" gives part 1 and "-2" gives part
								// 3; a non-numeric tail throws, and the catch resets MsgType to
								// -1.
								final int IX = DomainID.lastIndexOf('-');
								if (-1 != IX)
									RecordingPart = 1+Integer.parseInt(DomainID.substring(IX+1));
								else RecordingPart = 1;
							}
							if (MsgType== 0){
								if (8 <= LDATA.length){
								}	
								// Field 8, when present, holds a raw caller id that is reduced to
								// the text inside its angle brackets.
								if (9 <= LDATA.length){
									RawCID = LDATA[8];
									// An HTML-escaped "&lt;...&gt;" is unwrapped. The offset f+4
									// skips the whole "&lt;" escape.
									if(RawCID.contains("&lt;") && RawCID.contains("&gt;")){
										int f = RawCID.indexOf("&lt;");
										int s = RawCID.indexOf("&gt;");
										RawCID = RawCID.substring(f+4, s);
									}
									// Takes the text between the first '<' after the last
									// apostrophe and the last '>'; for example, "a'b <123>" gives
									// "123". With no '<' there, indexOf returns -1 and the cut
									// starts at 0.
									if(RawCID.contains("'") && RawCID.contains(">")){
										int Felement = RawCID.lastIndexOf('\'');
										Felement = RawCID.indexOf('<', Felement);
										int last = RawCID.lastIndexOf('>');
										RawCID = RawCID.substring(Felement+1, last);
									}								
									Log.e("FVMVM", "Raw CID: "+RawCID);
								}	
							}
							// Stamped now so VM_TEXT_Getter allows retries for the next 3 minutes.
							NotificationDTS = System.currentTimeMillis();
							CalledNumFormatted = getCalledNum();		
							if (-1 == MsgType)
								MsgType = 0;
							ANIFormatted=UtilGenie.fmtPhone(ANI,1);
							// A message arriving while unregistered sets the .Register option.
							if (!AppConfig.IsRegistered)
								FileVMStore.setOption(".Register", true);
							// This is the only place the parsing path persists a message; every
							// earlier return leaves nothing in the store.
							FileVMStore.save(this);
						}
					}
				}
			}
			else Log.e("FVMVM", "Badly formed message:"+LDATA.length);
		}
		catch (Exception ex) { MsgType=-1; Log.trace("FVMVM",ex); }
	}
	
	/**
	 * Rebuilds a record from given fields and writes it to FileVMStore, ignoring store errors; DS,
	 * TS and TODAY are not set here. The argument order is type then lock, the reverse of the
	 * recID constructor.
	 */
	public Voicemail(VoicemailAppService app, String DomainID, String DNIS, String ANI, String OCN, String CNAM, String DUR, String VTT, 
		int ISNEW, int ISDEL, int VF, int type, int lock, String cid, String rid)
	{
		App=app;
		RecID=null;
		this.DomainID = DomainID;
		this.DNIS = DNIS;
		this.ANI = ANI;
		this.OCN = OCN;
		MsgType=type; 
		Locked=lock;
		ConvId=cid;
		RawCID = rid;
		if (4 == type)
		{
			final int IX = DomainID.lastIndexOf('-');
			if (-1 != IX)
				RecordingPart = 1+Integer.parseInt(DomainID.substring(IX+1));
			else RecordingPart = 1;
		}
		// Unlike the parsing path, this truncates and blanks placeholder names for call recordings
		// too.
		cleancnam(CNAM);
		this.Duration = DUR;
		IsNew = ISNEW;
		IsDeleted = ISDEL;
		// Needs OCN and DNIS assigned first; an empty OCN falls back to DNIS.
		CalledNumFormatted = getCalledNum();		
		this.VTT = VTT;
		VTTFlag = VF;
		ANIFormatted = UtilGenie.fmtPhone(ANI, 1);
		initDataServices();
		try
		{
			FileVMStore.save(this);
		}
		catch (Exception E) { }
	}

		
	/**
	 * Rebuilds a record loaded from the store, with its file name in RecID; it does not save, and
	 * it fills DS, TS and TODAY through makeDTS. The argument order here is locked then type.
	 */
	public Voicemail(VoicemailAppService app, String recID, String domaind, String dnis, String ani, String ocn, String cnam, String dur, String vtt,
			int isnew, int isdel, int vttFlag, int locked, int type, String cid)
	{
		App=app;
		RecID=new String(recID);
		DomainID = new String(domaind);
		DNIS = dnis;
		ANI = ani;
		OCN = ocn;
		VTT = vtt;
		VTTFlag = vttFlag;
		Locked = locked;
		ConvId=cid;
		MsgType=type;
		cleancnam(cnam);
		if (4 == type)
		{
			final int IX = DomainID.lastIndexOf('-');
			if (-1 != IX)
				RecordingPart = 1+Integer.parseInt(DomainID.substring(IX+1));
			else RecordingPart = 1;
		}
		ANIFormatted=UtilGenie.fmtPhone(ANI,1);
		Duration = dur;
		IsNew = isnew;
		IsDeleted = isdel;
		CalledNumFormatted = getCalledNum();
		// DF and TF must exist before makeDTS formats; with App null and no earlier instance,
		// makeDTS's catch logs the failure and DS and TS stay null.
		initDataServices();
		makeDTS();
	}
	
	/**
	 * DF and TF are static, so the first instance with an App creates them for every later
	 * instance, including those made with a null App.
	 */
	private void initDataServices()
	{
		if (App != null && (DF == null || TF == null))
		{
			DF = android.text.format.DateFormat.getDateFormat(App.getContext().getApplicationContext());
			TF = android.text.format.DateFormat.getTimeFormat(App.getContext().getApplicationContext());
		}
	}
	
	/**
	 * getOffset returns milliseconds, and dividing by 3600000 gives whole hours truncated toward
	 * zero; for example, local UTC-8 against New York at UTC-5 gives -3. Results beyond ±23 are
	 * treated as 0.
	 */
	public static void resetLocalTimeZone()
	{
		TimeZone ServerTimeZone = TimeZone.getTimeZone("America/New_York");
		TimeZone LocalTimeZone = TimeZone.getDefault();
		long timenow = System.currentTimeMillis();
		tzOffset = (LocalTimeZone.getOffset(timenow)
				- ServerTimeZone.getOffset(timenow)) / 3600000;
		if (23 < tzOffset || -23 > tzOffset)
			tzOffset = 0;
	}
	
	/**
	 * Fills vms from the store; if the first load throws or returns -1 it is tried once more, and
	 * only a second exception sets the load-error status. The second call's return value is not
	 * checked.
	 */
	public static void getVoicemails(VoicemailAppService App, int sortOrder, VoicemailList vms)
	{
		final FileVMStore vstore = new FileVMStore(App);
        int rc = -1;
        try
        {
            rc = vstore.getVoicemails(sortOrder, vms);
        }
        catch (Exception ex) 
        { 
        	Log.trace("FVMVM", ex); 
        }
        if (-1 == rc)
        {
        	try
        	{
        		vstore.getVoicemails(sortOrder, vms);
        	}
            catch (Exception ex)
            {
            	Log.trace("FVMVM", ex);
            	if (App != null)
            	{
            		App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_load_err));
            	}
            }
        }
        // Any loaded message sets the .Register option when not yet registered.
        if (!AppConfig.IsRegistered && vms != null && vms.getCount() > 0)
        	FileVMStore.setOption(".Register", true);
	}
	
	/**
	 * Deleted outranks new: a deleted unplayed message gives 4, a new one 2 and a played one 3.
	 */
	public int getStatus()
	{
		return IsDeleted != 0 ? 4 : IsNew != 0 ? 2 : 3;
	}
	
	/**
	 * One media download and one text download are tracked through these references.
	 */
	static volatile Thread GetterThd = null;
	static volatile Thread VTTGetterThd = null;
	/**
	 * Counts linkAudio calls made while a getter reference exists; VM_Getter resets it to 0 after
	 * a successful save and decrements it on exit.
	 */
	static int gettercount = 0;
	
	/**
	 * Only logs and drops the reference; the thread is not interrupted, and linkAudio can start a
	 * new getter on its next call.
	 */
	public static void stopGetter()
	{
		if (GetterThd != null && GetterThd.isAlive())
		{
			Log.d("FVMVM", "Stopping getter...");
		}
		GetterThd = null;
	}
	
	public static void stopVTTGetter()
	{
		if (VTTGetterThd != null && VTTGetterThd.isAlive())
		{
			Log.d("FVMVM", "Stopping VTTgetter...");
		}
		VTTGetterThd = null;
	}
	
	/**
	 * Ids shorter than the 14-character timestamp prefix count as tests, so makeDTS and msglutime
	 * use the current time for them.
	 */
	public boolean isTest()
	{
		return DomainID == null || 14 > DomainID.length() || DomainID.contains("TEST");
	}
	
	public String getANI(boolean doPretty)
	{
		return UtilGenie.fmtPhone(ANI, doPretty?1:0);
	}

	public String getDNIS(boolean doPretty)
	{
		return UtilGenie.fmtPhone(DNIS, doPretty?1:0);
	}
	
	/**
	 * OCN, when non-empty, is preferred over DNIS.
	 */
	public String getCalledNum()
	{
		return UtilGenie.fmtPhone(OCN.length()>0?OCN:DNIS,1);
	}
	
	/**
	 * Returns false with no change when already deleted or locked; otherwise it marks deleted,
	 * stores, refreshes and reports code 2. Missed calls (type 1) and messages with syncflag set
	 * are not reported.
	 */
	public boolean delete()
	{
		boolean isdel=!(IsDeleted!=0 || Locked!= 0);
		 if (isdel)
		 {
			 IsDeleted = 1; 
			 update(true);
			 if (1 != MsgType && syncflag == 0)
			 MessageStatusUpdater.update(DNIS, DomainID, 2);
		 }
		return isdel;
	}
	
	/**
	 * Acts only on a deleted message, then reports code 3.
	 */
	public void undelete()
	{
		if (IsDeleted != 0)
		{
			IsDeleted = 0;
			update(true);
			if (1 != MsgType && syncflag == 0)
			MessageStatusUpdater.update(DNIS, DomainID, 3);
		}
	}
	
	/**
	 * Permanently deletes up to 15 messages with one server request, then removes them from the
	 * local store only when the reply confirms.
	 */
	private static final class VM_PermDeleter
	{
		private final Voicemail[] VMs;
		private int NumVMs;
		private final String mdnis;
		/**
		 * Counts entries up to the first null; for example, 20 messages with no nulls give 15, and
		 * an array whose third entry is null gives 2 even if later entries are set.
		 */
		VM_PermDeleter(final Voicemail[] dvms, final String mdn)
		{
			VMs = dvms;
			mdnis = mdn;
			if (VMs != null)
			{
				for (Voicemail $VM : VMs)
				{
					if ($VM == null)
						break;
					++NumVMs;
				}
				if (15 < NumVMs)
					NumVMs = 15;
			}
		}
		
		/**
		 * Joins the ids with commas, as in "A,B,C", and passes each one to
		 * MessageStatusUpdater.deleatedomaind as it is added.
		 */
		private String getDeletionID()
		{
			final StringBuilder deletionID = new StringBuilder(600);
			if (VMs != null)
			{
				for (int IX=0; IX < NumVMs; ++IX)
				{
					if (VMs[IX] != null)
					{
						if (deletionID.length() > 0)
						deletionID.append(',');
						MessageStatusUpdater.deleatedomaind(VMs[IX].DomainID);
						deletionID.append(VMs[IX].DomainID);
					}
				}
			}
			return deletionID.toString();
		}
		/**
		 * Runs on the caller's thread; bulkPermDelete calls it directly instead of starting a
		 * thread.
		 */
		public void run()
		{
			boolean doDelete=false;
			// UK and GB networks send AppConfig.PhoneNumber as the device instead of
			// MessageService.DeviceNum.
			String mydevice=MessageService.DeviceNum;
			if ("uk".equals(AppConfig.NETISO) || "gb".equals(AppConfig.NETISO))
				mydevice=AppConfig.PhoneNumber;  
			if (VMs != null)
			{
				final MiddleComm mc = new MiddleComm();
				mc.NOSESSION = true;
				// Service parameters are a comma list of key,value pairs; the ids go in the POST
				// body.
				final String svcparms = "action,"+AppConfig.DelParms+",mdnis,"+mdnis+",device,"+mydevice;
				final String [] postdata = { "domainid", getDeletionID() };
				for (int tries=0; tries < 3; ++tries)
				{
					Log.d("FVMVM", "try #"+(1+tries));
					try 
					{
						final String rx = mc.getString(null, null, AppConfig.MFE, svcparms, postdata);
						Log.d("FVMVM", ">>>> DELETE XML RSP: "+rx);
						// A null reply ends the attempt with doDelete still false.
						if (rx == null) break;
						final SAXParserFactory factory = SAXParserFactory.newInstance();
						factory.setNamespaceAware(true);
						final SAXParser parser = factory.newSAXParser();
						final XMLWebResponseHandler result = new XMLWebResponseHandler();
						parser.parse(new InputSource(new StringReader(rx)), result);
						// A message the server reports as not existing also counts as deleted, so
						// the local copy is removed.
						doDelete = result.attrEquals("message_info:result","msg", "OK") || 
								result.attrContains("message_info:result","info", "does not exist");
						break;
					}
					catch (Exception ex) 
					{
						Log.trace("FVMVM", ex);
						break;
					}
				}
			}
			if (doDelete)
			{
				try
				{
					// Only the first NumVMs entries are removed locally, matching the ids that
					// were sent.
					for (int KD=0; KD < NumVMs; ++KD)
					{
						if (VMs[KD] != null)
						{
							FileVMStore.delete(VMs[KD],false);				// removing from filevmstore
							VMs[KD].IsPermDeleted = 1;
						}
					}
				}
				catch (Exception ex) { Log.trace("FVMVM",ex); }
			}
		}
	}
	
    /**
     * Blocks while the network request runs.
     */
    public static void bulkPermDelete(Voicemail[] VMs, String $mdnis)
    {
    	final VM_PermDeleter qpd = new VM_PermDeleter(VMs, $mdnis);
    	qpd.run();
    }
	
    /**
     * Removes this message from the store, passing onlyinfo straight to FileVMStore.delete, and
     * marks it permanently deleted; a store error is logged and leaves IsPermDeleted unchanged.
     */
    public void localPermDelete(boolean onlyinfo)
    {
    	try
    	{
    		FileVMStore.delete(this,onlyinfo);				// removing from filevmstore
    		IsPermDeleted = 1;
    	}
    	catch (Exception ex) {Log.trace("FVMVM",ex); }
    }    
	
	/**
	 * Downloads the media for one message in up to 3 attempts 2.5 seconds apart, saving a PDF for
	 * faxes and MP4 or MP3 for the rest, then plays it or notifies.
	 */
	static final class VM_Getter extends Thread
	{
		final Voicemail VM;
		final boolean PlayImmed;
		public boolean StopGetter;
		final boolean Hasui;
		VM_Getter(Voicemail vm, boolean playimmed, boolean hasui)
		{
			VM = vm;
			PlayImmed = playimmed;
			Hasui = hasui;
		}
		
		@Override
		public void run()
		{
			// Gives this worker a Looper, which Android requires before a Handler can be created
			// on the thread.
			if (Looper.myLooper() == null)
				Looper.prepare();
			StopGetter=false;
			String sampleRat = "";
			// Indexes 0 to 4 select the sample rate string; any other value leaves it empty in the
			// request.
			switch(AppConfig.SampleRate)
			{
			case 0: sampleRat = "8"; break;
			case 1: sampleRat = "11.025"; break;
			case 2: sampleRat = "16"; break;
			case 3: sampleRat = "22.050"; break;
			case 4: sampleRat = "44.1"; break;
			}
			String bitRat = "";
			switch(AppConfig.BitRate)
			{
			case 0: bitRat = "32"; break;
			case 1: bitRat = "64"; break;
			case 2: bitRat = "96"; break;
			case 3: bitRat = "128"; break;
			}
			String svcparms = "action,GET,send_header,YES,domainid,"+VM.DomainID+",mdnis,"+VM.DNIS;
			// Faxes ask for PDF and video for MP4; every other type asks for MP3 with the
			// configured sample rate, bit rate and scale.
			if (2 == VM.MsgType || 5 == VM.MsgType)
			{
				if (2 == VM.MsgType)
					svcparms += ",output_format,PDF";
				if (5 == VM.MsgType)
					svcparms += ",output_format,MP4";	
			}
			else
			{
				svcparms += ",output_format,MP3,sample_rate,"+sampleRat+",bit_rate,"+bitRat+",scale,"+AppConfig.Scale;		
			}
			int attempt = 0;
			boolean doMultiAttempts = true;
			// A continue jumps to the while test, so a bad HTTP code or empty reply still uses up
			// an attempt; a saved file clears doMultiAttempts and ends the loop.
			do
			{
				++attempt;
				if (StopGetter)
				{
					break;
				}
				if (1 < attempt)
				{
					try { Thread.sleep(2500); }
					catch (Exception ex) { }
				}
				try
				{
					Log.d("FVMVM", "attempt #"+attempt);
					MiddleComm mc = new MiddleComm();
					mc.NOSESSION = true;
					mc.ALLOWANY = true;
					mc.NOLOG = true;
					String result=null;
					try 
					{ 
						result = mc.getString(null, null, AppConfig.MFE, svcparms, null); 
					}
					catch (Exception e) { Log.trace("FVMVM",e); }
					final int httpRC = mc.HTTPRC;
					if (200 != httpRC)
					{
						Log.i("FVMVM", "fail rc = "+httpRC);
						continue;
					}
					if (result == null)
					{
						Log.i("FVMVM", "fail l = 0");
						continue;
					}
					boolean isValid = false;
					boolean isXML = false;
					final String contyp = mc.CONTENTTYPE;
					// text/html means the server sent an XML status body instead of media.
					if (contyp.contains("text/html"))
					{
						isValid = true;
						isXML = true;
					}
					else if (contyp.contains("audio/mpeg3") ||
						 contyp.contains("application/pdf") ||
						 contyp.contains("video/mpeg4"))
						isValid = true;
					if (!isValid)
					{
						Log.i("FVMVM", "fail content type ="+contyp);
						continue;
					}
					if (isXML)
					{
						final SAXParserFactory factory = SAXParserFactory.newInstance();
						factory.setNamespaceAware(true);
						SAXParser parser = factory.newSAXParser();
						XMLWebResponseHandler result2 = new XMLWebResponseHandler();
						ByteArrayInputStream bis = new ByteArrayInputStream(mc.rawdata);
						parser.parse(bis, result2);
						final String errmsg = "Unable to get message.";
						// Any error other than does-not-exist is thrown to the catch, which
						// reports failure on the third attempt.
						if (!result2.attrContains("message_info:result", "info", "does not exist"))
						{	
							if (VM.App != null)
							VM.App.notifyUser(VM.DomainID);            // notify on error
							throw new IOException(errmsg + " [" + result2.getAttr("message_info:result", "info")
									+ "]");
						}
						else if (!doMultiAttempts || 3 <= attempt)
						{
							// Does-not-exist on the last attempt reports result 0; with PlayImmed
							// it then throws, so the catch handles the status.
							MessageService.forcePhoneHome();
							if (VM.App != null)
							VM.App.downloadResult(0,VM.DomainID);
							if (PlayImmed)
							throw new IOException(errmsg + "\n" + VM.App.getContext().getApplicationContext().getString(R.string.msg_not_found));
							if (VM.App != null)
							VM.App.displayProgressCircle(null, 1);
							if (VM.App != null)
							VM.App.notifyUser(VM.DomainID);
						}
						else Thread.sleep(100);
					}
					else
					{
						// Media arrived, so no further attempts follow this pass.
						doMultiAttempts = false;
						if (2 == VM.MsgType){
							FileVMStore.saveFax(VM, mc.rawdata);
						}	
						else {
							FileVMStore.saveAudio(VM, mc.rawdata);
						}
						if (VM.App != null)
						VM.App.downloadResult(1,VM.DomainID);
						// A successful save resets the linkAudio call counter.
						gettercount = 0;
						if (VM.App != null)
						{
							VM.App.displayProgressCircle(null, 1);
							if (StopGetter)
								break;
							if (PlayImmed)
							{
								if (StopGetter || AppConfig.ExitFlag) 
									break;
								try 
								{
									Thread.sleep(150);
								}
								catch (Exception e) { }
								// play runs on this worker thread, so its popup refresh, which
								// needs the main thread, is skipped.
								VM.play();
							}
							else VM.App.notifyUser(VM.DomainID);
						}
					}
				}
				catch (Exception ex) 
				{ 
					Log.trace("FVMVM", ex);
					// Only a failure on the third attempt sets the status, notifies and forces a
					// phone-home.
					if (3 == attempt)
					{
						if (VM.App != null)
						{
							VM.App.setStatusSafe("Unable to Download Message.");
							VM.App.notifyUser(VM.DomainID);
						}
						MessageService.forcePhoneHome();
					}
				}
			}
			while (doMultiAttempts && 3 > attempt);
			Log.d("FVMVM", "download loop exit");
 			try
 			{
 				if (VM.App != null)
 				VM.App.displayProgressCircle(null, 1);
 				// Runs after every exit from the loop, successful or not, storing the record and
 				// refreshing the inbox.
 				VM.update(true);
 			}
 			catch (Exception E) { }
 			// The check keeps the counter from going below zero.
 			if (gettercount > 0)
			--gettercount;
		}
	}
	
	 /**
	  * Fetches a transcription, or SMS text for type 3, as XML, decodes it, stores it and then
	  * shows it, plays or notifies.
	  */
	 private final static class VM_TEXT_Getter extends Thread
	    {
	        private final Voicemail VM;
	        private final boolean PlayImmed;
	        private final boolean CallPlay;
	        
	        VM_TEXT_Getter(Voicemail vm, boolean PlayImmed,boolean isPlay)
	        {
	            super();
	            VM = vm;
	            this.PlayImmed = PlayImmed;
	            this.CallPlay = isPlay;
	        }
	        
	        @Override
	        public void run()
	        {
	        	String vttType = "VTT";
                if (3 == VM.MsgType)
                	vttType = "SMS";
                boolean doMultiAttempts;
                String svcparms = "action,GET,send_header,YES,domainid,"+VM.DomainID+",mdnis,"+VM.DNIS+
                ",output_format,"+vttType;
                // retry only for messages notified within the last 3 minutes
                if (180000 > System.currentTimeMillis() - VM.NotificationDTS)
                	doMultiAttempts = true;
                else doMultiAttempts = false;
                if (Looper.myLooper() == null)
                    Looper.prepare();
                // attempt starts at 1 and the finally block raises it after every pass, including
                // a continue, so the loop runs at most 3 times; a record with NotificationDTS 0
                // gets one pass.
                int attempt = 1;
				do
                {
            		try
            		{
            			final MiddleComm mc = new MiddleComm();
                        mc.NOSESSION = true;
                        mc.ALLOWANY = true;
                        mc.NOLOG = true;
                        String rx=null;
                        try 
                        { 
                        	rx = mc.getString(null, null, AppConfig.MFE, svcparms, null); 
                        }
                        catch (Exception e) { Log.trace("FVMVM",e); }
                        final int httpRC = mc.HTTPRC;
                        if (200 != httpRC)
                        {
                              Log.e("FVMVM", "MSG ERROR?");
                              continue;
                        }
                        if (rx == null)
                        {
                        	Log.i("FVMVM", "fail l = 0");
                        	continue;
                        }
                        final String contyp = mc.CONTENTTYPE;
                        final String errmsg = "Unable to get message.";
                        if (rx.length() <= 0)
                        	throw new IOException(errmsg+" [L:0]");
                        // A non-HTML reply is not retried.
                        if (!contyp.contains("text/html"))
                        {
                            doMultiAttempts=false;
                            throw new IOException(errmsg+" [C:"+contyp+"]");
                        }
                        boolean isXML = true;
                        if (!isXML)
                        {
                        	if (VM.App != null)
                        	{
                        		VM.App.displayProgressCircle(null, 1);
                        		if (PlayImmed)
                        			VM.App.setStatusSafe(VM.App.getContext().getApplicationContext().getString(R.string.unknown_text_err));
                        	}
                        	if (CallPlay)
                        		VM.play();
                        	else if (3 == VM.MsgType)
                        		VM.App.notifyUser(VM.DomainID);
                        	return;
                        }
                        // callmsg is xml, parse it
                        final SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        final SAXParser parser = factory.newSAXParser();
                        final XMLWebResponseHandler result = new XMLWebResponseHandler();
                        final ByteArrayInputStream bis = new ByteArrayInputStream(mc.rawdata);
                        parser.parse(bis, result);
                        // Any reply other than does-not-exist is final: FAIL ends with result -9;
                        // otherwise the text is read.
                        if (!result.attrContains("message_info:result", "info", "does not exist")){
                        	// The result tag is looked up under the mail response first, then
                        	// under the SMS thread response.
                        	String op = result.getChars("mail_frontend_response:result");
                        	if(op==null)
                        		op = result.getChars("get_sms_thread_result:result");
                        	if (op != null && op.contains("FAIL"))
                            {
                                if (VM.App != null)
                                {
                                	VM.App.displayProgressCircle(null, 1);    
                                	if (PlayImmed)      // switch over to just showing a message
                                		VM.App.setStatusSafe(VM.App.getContext().getString(R.string.convert_fail)); 
                                	VM.App.notifyUser(VM.DomainID);
                                	VM.App.downloadResult(-9,VM.DomainID);
                                }
                                if (CallPlay)
                                	VM.play();
                                else if (3 == VM.MsgType)
                                VM.App.notifyUser(VM.DomainID);
                                return;     
                            } 
                            String result2;
                            String conid = null;
                            // SMS text and its conversation id come from the thread element; other
                            // types read the mail response value.
                            if (3 == VM.MsgType)
                            {
                            	result2 = result.getChars("sms_message_threads:sms_thread:msg_text");
                            	conid=result.getAttr("sms_message_threads","conversation_id");
                            }
                            else
                            	result2 = result.getChars("mail_frontend_response:value");
                            // dlres stays 0 when no text element was found and becomes 2 once text
                            // is saved; showTextDialog runs only for 2.
                            int dlres = 0;
                            if (result2 != null)
                            {
                            try
                            {
                            	VM.ConvId=conid;
                               // The reply text is URL-encoded; a decoding error leaves VTT as it
                               // was, and saving still happens.
                               VM.VTT = URLDecoder.decode(result2, "UTF-8");
                            }
                            catch (Exception ueex) 
                            { 
                            	Log.trace("FVMVM", ueex); 
                            }
                            
                            FileVMStore.saveVTTData(VM);
                            
                            dlres=2;
                            }
                            if (VM.App != null)
                            {
                            	if (!CallPlay)
                        	VM.App.displayProgressCircle(null, 1);
                            VM.App.downloadResult(dlres,VM.DomainID);
                            if (PlayImmed && 2 == dlres){
                            VM.App.showTextDialog(VM);    	
                            }
                            else if (CallPlay) VM.play();
                            else if (3 == VM.MsgType)
                            VM.App.notifyUser(VM.DomainID);
                            }
                            // Success ends the loop.
                            doMultiAttempts = false;
                        }
                        else if (!doMultiAttempts || 3 <= attempt)
                        {
                             // With PlayImmed, a missing message throws, so the catch shows the
                             // text error status.
                             if (PlayImmed)
                             {
                                 throw new IOException(errmsg + "\n[No message on server]");
                             }
                             if (VM.App != null)
                             {
                             	VM.App.displayProgressCircle(null, 1);
                             	VM.App.notifyUser(VM.DomainID);
                             }
                             if (VM.App != null)
                             	VM.App.downloadResult(0,VM.DomainID);
                        }
                        else
                        {
                    		try 
                    		{
                    			// The wait grows with the attempt: 500 ms after the first pass and
                    			// 1000 ms after the second.
                    			Thread.sleep(attempt*500); 
                    		}
                    		catch (Exception e) { }
                        }
                    } 
                    catch (Exception ex) 
                    {
                    	Log.trace("FVMVM",ex); 
                    	if (VM.App != null)
                    	{
                    		VM.App.displayProgressCircle(null, 1);
                    		VM.App.setStatusSafe(VM.App.getContext().getApplicationContext().getString(R.string.unknown_text_err));
                    	}
                    }
            		finally
            		{
            			++attempt;
            		}
            		Log.e("FVMVM", "Attempt: "+attempt);
                }while (doMultiAttempts && 3 >= attempt);
				Log.e("FVMVM", "Out "+attempt);
				try
 				{
					if (VM.App != null)
					VM.App.displayProgressCircle(null, 1);
					// Runs after the loop however it ended, storing the record and refreshing the
					// inbox.
					VM.update(true);
 				}
 				catch (Exception E) { }
            }
	    }
	
	/**
	 * Starts a background download when the fax or audio file is missing and no getter is running;
	 * returns true only when it started one.
	 */
	public boolean linkAudio(boolean pause1st, boolean playImmed, boolean hasui)
	{
		if (GetterThd != null)  // checks to make sure thread is still running
		{
			if (!GetterThd.isAlive())
			{
				gettercount=0;
				GetterThd=null;
			}
			// Each call while a getter reference exists raises the counter, and on the third call
			// the reference is dropped so a fresh getter can start; with a live getter, calls 1
			// and 2 return false and call 3 starts a download if the file is still missing.
			++gettercount;
			if (2 < gettercount)
			{
				Log.d("FVMVM", "Stopping getter...");
				try 
				{ 
					GetterThd=null;
					gettercount=0;
				}
				catch (Exception e) { }
			}
		}
		boolean loading = false;
		// A live getter means a download is already under way, so nothing new starts.
		if (GetterThd != null && GetterThd.isAlive());
		else
		{
			try
			{
				  if (2 != MsgType)
				  {
					if (!FileVMStore.checkAudioFile(DomainID))
					{
						// pause1st sleeps 2 seconds on the calling thread before the getter
						// starts.
						if (pause1st)
						{
							try { Thread.sleep(2000); } catch (Exception e) { }
						}
						GetterThd = new VM_Getter(this,
								playImmed,hasui);
						GetterThd.start();
						loading = true;
					}
				  }
				  else  if (!FileVMStore.faxFileExists(this))
					{
						if (pause1st)
						{
							try { Thread.sleep(2000); } catch (Exception e) { }
						}
						GetterThd = new VM_Getter(this,
								playImmed,hasui);
						GetterThd.start();
						loading = true;
					}
			}
			catch (Exception ex) 
			{ 
				Log.trace("FVMVM", ex);
				if (App != null)
					App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_audio_err));
			}
		}
		Log.d("FVMVM","isloading = "+loading+" getter = "+gettercount);
		return loading;
	}
	
	/**
	 * Parses the first 14 characters of DomainID as date and time, joined with 'T' in the form
	 * Time.parse reads, adds tzOffset hours, and formats DS and TS; tests and unparsed messages
	 * use the current time.
	 */
	public void makeDTS()
	{
		if (-999 == tzOffset)
			resetLocalTimeZone();
		Calendar LOCALTS = Calendar.getInstance();
		if (-1 != MsgType && 14 <= DomainID.length() && !isTest())
		{
			try
			{
				time.parse(DomainID.substring(0,8)+"T"+DomainID.substring(8,14));
			}
			catch (Exception e) 
			{ 
				Log.trace("FVMVM",e); time.setToNow();
			}
        	// normalize carries an hour past 23 into the next day; for example, hour 22 plus 3
        	// becomes hour 1 of the following day.
        	time.hour += tzOffset;
        	time.normalize(true);
     	}
     	else time.setToNow();
		// Time.yearDay counts from 0 while Calendar.DAY_OF_YEAR counts from 1, hence the +1.
		TODAY = LOCALTS.get(Calendar.DAY_OF_YEAR) == time.yearDay+1 && LOCALTS.get(Calendar.YEAR) == time.year ? 1 : 0;
		final Date date = new Date(time.toMillis(false));
		try
		{
			DS = new String(DF.format(date));
			// Dates longer than 11 characters lose their last space-separated word, are cut to 11
			// characters and drop a trailing comma; for example, the 12-character "wwwww xx, yy"
			// becomes "wwwww xx".
			if (11 < DS.length())
			{
				try { DS = DS.substring(0, DS.lastIndexOf(' ')); } catch (Exception ex) { }
				if (11 < DS.length())
					DS = DS.substring(0,11);
				if (',' == DS.charAt(DS.length()-1))
					DS = DS.substring(0, DS.length()-1);
			}
			TS = new String(TF.format(date));
		}
		catch (Exception e) 
		{  
			Log.trace("FVMVM",e);
			Log.d("FVMVM", "DTS: "+DF+"/"+TF+"/"+date);
		}
	}
	
	/**
	 * Stores first, then refreshes the title and inbox; a store failure is logged and the refresh
	 * still happens, while AppConfig.MarkAll suppresses the refresh.
	 */
	public void update(boolean doStore)
	{
		if (doStore)
		{
			try
			{
				FileVMStore.update(this);
			}
			catch (Exception ex) 
			{
				Log.trace("FVMVM",ex);
			}
		}
		if (!AppConfig.MarkAll && App != null)
		{
			App.updateTitleStatus();				
			VoicemailPlus.inboxRedraw();
		}
	}
	
		/**
		 * Uses VTT in memory, then the stored text, and only then starts a text getter; while one
		 * is alive the call does nothing. CallPlay makes the getter call play when it finishes.
		 */
		public void showText(boolean PlayImmed,boolean CallPlay)
		{
			if (VTT.length() > 0)
			{
				App.showTextDialog(this);
			}
			else
			{
				String sval = FileVMStore.getVTT(DomainID);
				if (sval != null)
				{
					// ok, we got what we needed
				VTT = sval;
				App.showTextDialog(this);
				}
				else if (VTTGetterThd != null && VTTGetterThd.isAlive())
						;
				else
				try
				{
					App.displayProgressCircle(App.getContext().getApplicationContext().getString(R.string.downloading), 0);
					VTTGetterThd = new VM_TEXT_Getter(this,PlayImmed,CallPlay);
					VTTGetterThd.start();
				}
				catch (Exception ex) 
				{
					if (App != null)
					App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_text_err)+" "+ex.getMessage()); 
					Log.trace("FVMVM",ex); 
					}
			}
		}
		
		/**
		 * Same order as showText, but the getter it starts never calls play afterwards.
		 */
		public void showSMS(boolean PlayImmed)             
		{
			if (VTT.length() > 0)
			{
				App.showTextDialog(this);
			}
			else
			{
				String sval = FileVMStore.getVTT(DomainID);
				if (sval != null)
				{
					// ok, we got what we needed
				VTT = sval;
				App.showTextDialog(this);
				}
				else if (VTTGetterThd != null && VTTGetterThd.isAlive())
					;
				else
				try
				{
					App.displayProgressCircle(App.getContext().getApplicationContext().getString(R.string.downloading), 0);
					VTTGetterThd = new VM_TEXT_Getter(this,PlayImmed,false);
					VTTGetterThd.start();
				}
				catch (Exception ex) 
				{
					if (App != null)
					App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_text_err)+ " " + ex.getMessage());
				}
			}
		}
		
		/**
		 * Opens a non-empty fax file and marks it played; a missing or empty file is deleted and a
		 * download started, or a busy message is shown when a getter is already running.
		 */
		public void showFax(){
			try
			{
				File file=FileVMStore.getFaxFile(this);
				if (file != null && 0 < file.length()){
				   try
				   {
						App.playMedia(file);
						if (IsNew != 0)
							setPlayed();
				   }
				   catch (Exception ex)
				   {
					   App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_play_err)+" "+ex.getMessage());
				   }
				}
				else
				{
					if (file != null)
						file.delete();
					if (linkAudio(false,true,true))
					{
						App.displayProgressCircle(App.getContext().getApplicationContext().getString(R.string.downloading), 0);  
					}
					else if (!FileVMStore.faxFileExists(this))
					{
						App.displayProgressCircle(App.getContext().getApplicationContext().getString(R.string.downloading_busy), 0);
					}
					else App.playMedia(file);
				}
			}
			catch (Exception ex)  
			{ 
				if (App != null)
				App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_audio_err)+" "+ex.getMessage()); 
				}
				
		}
		
		/**
		 * Dispatches by type: faxes open, SMS shows its text, missed calls show the text dialog,
		 * and every other type plays audio, downloading it first when absent.
		 */
		public void play()
		{	
			Log.d("FVMVM","vmplay: "+DomainID);
			
				// Recorded as the selected message before any branch runs.
				AppConfig.SelectedDomainid = DomainID;
			if (2 == MsgType)
			{
				showFax();
				Playpass=0;
			}
			else if (3 == MsgType){
				showSMS(true);
				Playpass=0;
			}
			else if (1 == MsgType){
				App.showTextDialog(this);
					
			}
			else
			{
				try
				{
					File file=FileVMStore.getAudioFile(this);
					if (file!=null)
						Log.d("FVMVM","Audiofile = "+file.getName());
					else Log.d("FVMVM","NO Audiofile");
					// Popup views are touched only on the main thread; calls made from the getter
					// threads go straight to playback.
					if (VoicemailPlus.popup != null && Thread.currentThread()==Looper.getMainLooper().getThread())
					{
						Log.e("FVMVM", "updating popup");
						VoicemailPlus.updatelpcount();
                    	final String innow = App.getContext().getApplicationContext().getString(R.string.to)+getCalledNum()+" \n"+
                        DS + " @ " + TS;
                        VoicemailPlus.popup_call_info.setText(AppConfig.Player ? innow : innow.replace('\n', ' '));
                        String cnam = CNAM;
                        if (4 == MsgType)
                        {
                        	// Recording names are cut to 20 characters and tagged with the part,
                        	// as in "Caller (P2)".
                        	if (20 < cnam.length())
                        		cnam = cnam.substring(0,20);
                        	cnam = cnam + " (P" + RecordingPart + ")";
                        }
                        final String fmtani = UtilGenie.fmtPhone(UtilGenie.fixInternational(ANI),1);
                        if (VoicemailPlus.popup_contact_info1 == null)
                            VoicemailPlus.popup_contact_info.setText(cnam +"  "+fmtani);
                        else
                        {
                            VoicemailPlus.popup_contact_info.setText(App.getContext().getApplicationContext().getString(R.string.from)+" "+cnam);
                            VoicemailPlus.popup_contact_info1.setText(UtilGenie.fixInternational(fmtani));
                        }
						VoicemailPlus.setbadge(PIC(),ANI);
						if (VoicemailPlus.vtt_text != null)
							VoicemailPlus.vtt_text.setText(VTT);
						if (VoicemailPlus.vtt_text != null && App != null && AppConfig.HASVTT == 0 && VTTFlag == 0)
							VoicemailPlus.vtt_text.setText(App.getContext().getApplicationContext().getString(R.string.transcription));
						if (VTTFlag > 0)
						{
							if (VoicemailPlus.btnText != null)
							VoicemailPlus.btnText.setVisibility(View.VISIBLE);
						}
						else if (VoicemailPlus.btnText != null)
						{
							VoicemailPlus.btnText.setVisibility(View.INVISIBLE);
						}
						// fetch the transcription first, then play again
						if (VTTFlag > 0 && VTT.length() == 0 && Playpass==0)
						{
							// Playpass 1 lets the second call, made by VM_TEXT_Getter once the
							// text arrives, skip this fetch and play the audio.
							Playpass=1;
							showText(false,true);
							return;
						}
					}
					else
					{
						Log.e("FVMVM", "NOT updating popup");
					}
					// A zero-length file counts as missing: it is deleted and downloaded again.
					if (file!=null && 0 < file.length())
					{
						Log.e("FVMVM", "updating popup!0");
						Playpass=0;
						gettercount =0;
						try
						{
							App.playMedia(file);
						}
						catch (Exception ex)
						{
							Log.trace("FVMVM",ex);
							App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_play_err)+" "+ex);
						}
					}
					else
					{
						App.playMedia(null);
						if (file!=null)
							file.delete();
						if (linkAudio(false,true, true))
					{
						App.displayProgressCircle(App.getContext().getApplicationContext().getString(R.string.downloading), 0);
					}
						else 
						{
							Playpass=0;
							// linkAudio returned false: either a getter is still busy, or the file
							// now exists and is played.
							if (!FileVMStore.checkAudioFile(DomainID))
							{
								App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.downloading_busy));
							}
							else App.playMedia(file);
						}
					}
				}
				catch (Exception ex) 
				{ 
					Log.trace("FVMVM",ex);
					if (App != null)
					App.setStatusSafe(App.getContext().getApplicationContext().getString(R.string.unknown_audio_err)+" "+ex.getMessage()); 
					}
			}
		}
	
	/**
	 * Locking a deleted message undeletes it, which stores and reports code 3 before code 1 is
	 * reported.
	 */
	public void lock()
	{
		Locked = 1;
		if (IsDeleted != 0) undelete(); else update(true);
		if (1 != MsgType && syncflag == 0)
		MessageStatusUpdater.update(DNIS, DomainID, 1);
	}
	
	/**
	 * Stores, refreshes and reports code 0 even when the message is already unlocked.
	 */
	public void unlock()
	{
		{
			Locked = 0;
			update(true);
			if (1 != MsgType && syncflag == 0)
			MessageStatusUpdater.update(DNIS, DomainID, 0);
		}
	}
	
	/**
	 * Unlike setPlayed, this stores and reports code 5 even when the message is already new.
	 */
	public void unplay()
	{
		IsNew = 1;
		update(true);
		if (1 != MsgType && syncflag == 0)
		MessageStatusUpdater.update(DNIS, DomainID, 5);
	}
	
	/**
	 * Reports code 4 only on the change from new to played.
	 */
	public void setPlayed()
	{
		if (IsNew != 0)
		{
			IsNew = 0;
			update(true);
			if (1 != MsgType && syncflag == 0)
			MessageStatusUpdater.update(DNIS, DomainID, 4);
		}
	}
	
	/**
	 * Builds the store file name from DomainID, with its type letter restored when missing, then
	 * DNIS, ANI and OCN, then N, D and L for new, deleted and locked; for example, a new locked
	 * fax with id X123 gives "X123F_dnis_ani_ocn_NL.pf". It also sets RecID.
	 */
	public String getVMFilename()
	{
		String excess= "";
		final char last = DomainID.charAt(DomainID.length()-1); 
		if (2 == MsgType && 'F'!=last)
			excess = "F";
		if (3 == MsgType && 'S'!=last)
			excess = "S";
		if (4 == MsgType && 'R'!=last)
			excess = "R";
		if (1 == MsgType && 'M'!=last)
			excess = "M";
		if (5 == MsgType && 'V'!=last)
			excess = "V";
		if (6 == MsgType && 'O'!=last)
			excess = "O";
		if (7 == MsgType && 'I'!=last)
			excess = "I";
		RecID=new String(
                DomainID+excess+'_'+DNIS+'_'+ANI+'_'+OCN+'_'+
                (IsNew!=0?"N":"")+(IsDeleted!=0?"D":"")+(Locked!=0?"L":"")+
                ".pf");
		return RecID;
	}
	
	/**
	 * Stored body is CNAM!Duration!VTTFlag!RawCID; a non-empty VTT sets VTTFlag to 1 first.
	 */
	public String getVMFileData()
	{
		if (VTT != null && VTT.length() > 0)
			VTTFlag = 1;
		return CNAM+'!'+Duration+'!'+VTTFlag+'!'+RawCID;
	}

	public Bitmap PIC() {
		return 0L >= ContactID ? null : App.findContactPic(ContactID);
	}

	/**
	 * Keeps at most 19 characters and blanks placeholder names by prefix; for example, "Unknown
	 * Caller" or "Toll Free" becomes empty, so msgFrom shows the formatted number.
	 */
	private void cleancnam(String CNAM2)
	{
		if (19 < CNAM2.length())
			CNAM = CNAM2.substring(0,19);
		else CNAM = CNAM2;
		final String checkCNAM = CNAM.toUpperCase();
		if (checkCNAM.startsWith("UNKNOW") || checkCNAM.startsWith("UNAVAI") ||
				checkCNAM.startsWith("ANON") || checkCNAM.startsWith("WIREL") || checkCNAM.startsWith("TOLL"))
			CNAM = "";
	}
	
	/**
	 * Returns -1 for type 6 and for the negative marker values.
	 */
	public int msgTypeDesc()
	{
		switch (MsgType)
		{
		case 0: return R.string.voicemail;
		case 1: return R.string.missed;
		case 2: return R.string.fax;
		case 3: return R.string.sms;
		case 4: return R.string.callrec;
		case 5: return R.string.video;
		case 7: return R.string.vim;
		}
		return -1;
	}
	
	public String msgFrom()
	{
		return 0 != CNAM.length() ? CNAM : ANIFormatted;
	}
	
	/**
	 * Same conversion as makeDTS, returned as epoch milliseconds and using tzOffset as already
	 * set.
	 */
	public long msglutime()
	{
		if (-1 != MsgType && 14 <= DomainID.length() && !isTest())
		{
			try
			{
				time.parse(DomainID.substring(0,8)+"T"+DomainID.substring(8,14));
			}
			catch (Exception e) 
			{ 
				Log.trace("FVMVM",e); time.setToNow();
			}
			time.hour += tzOffset;
			time.normalize(true);
	    }
	  	else time.setToNow();
	  	return time.toMillis(false);
	}

	/**
	 * Returns an id for a Voicemail or SMS notification. A test domainid
	 * gets a number taken from the current time; otherwise the id is made
	 * from the last 9 digits of the domainid. Duplicates are possible.
	 */
	public static int notifyID(final String domainid)
	{
		// Nine digits stay below 1,000,000,000, so parseInt fits in an int; an id with fewer than
		// nine digits makes substring throw.
		int notifyid=0;
		if (domainid.contains("TEST"))
		{
			notifyid = (int) (System.currentTimeMillis() & 0x7fffffff);
		}
		else
		{
			final String rawid = UtilGenie.rawPhone(domainid);  // keep only digits
			notifyid = Integer.parseInt(rawid.substring(rawid.length()-9)); // last 9 digits
		}
		return notifyid;
	}	
}
