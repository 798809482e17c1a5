package com.prisaza.voicemailplus.persistence;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.VoicemailList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * VoicemailStore
 *
 */

public final class FileVMStore
{
	// use the external SDCARD if it is available

	final VoicemailAppService App;
   static public final String EXTERNAL_DIR   = Environment.getExternalStorageDirectory().getPath()+"/data/com.prisaza.voicemailplus.android/files/";	
	static public		String DATAFILE_DIR   = FileVMStore.EXTERNAL_DIR;

	static public		String SYNCDIR;
	static boolean UsingSDCard = false;

	public static boolean usingSDCard() {
		File sdcard = null;
		try {
			sdcard = new File(Environment.getExternalStorageDirectory().getPath());
			if (null == sdcard)
				return false;
			if (!sdcard.exists())
				return false;
		}
		catch (Exception e) { return false; }

		if (sdcard.exists()) {		
			String[] files = sdcard.list();
			if (null != files && files.length > 0)
			{
				File datadir = new File(DATAFILE_DIR);
				if (datadir.exists())
					UsingSDCard = true;
				else
				{
					try {
						if (datadir.mkdirs())
							UsingSDCard = true;
					} catch (Exception E) { Log.trace("FVMSTORE", E); }
				}
			}
		}
		if (UsingSDCard)
			setOption(".nomedia", true); // do not allow the media server to enumerate this directory for music files
		return UsingSDCard;
	}

	boolean TriedSDCard = false;
	public FileVMStore (VoicemailAppService App)
	{
		this.App = App;
		if (TriedSDCard)
			return;
		TriedSDCard = true;

		// see if there is an sdcard available for the internal storage device on this device.
		File sdcard = null;
		try {
			sdcard = new File(Environment.getExternalStorageDirectory().getPath());
			if (null == sdcard)
				return;
			if (!sdcard.exists())
				return;
		}
		catch (Exception e) { return; }

		if (sdcard.exists()) {		
			String[] files = sdcard.list();
			if (null != files && files.length > 0)
			{
				File datadir = new File(DATAFILE_DIR);
				if (datadir.exists())
					UsingSDCard = true;
				else
				{
					try {
						if (datadir.mkdirs())
							UsingSDCard = true;
					} catch (Exception E) { Log.trace("FVMSTORE", E); }
				}
			}
		}
	}
	
	public static boolean ispfcos(String cos)
	{
		boolean ret = false;
		if (null != cos)
		{
			if ("1".equals(cos))
				return true;
			if ("2000".equals(cos))
				return true;
			if ("2001".equals(cos))
				return true;
			if ("1000".equals(cos))
				return true;
			if ("7000".equals(cos))
				return true;
			if ("7008".equals(cos))
				return true;
			if ("8000".equals(cos))
				return true;
	
			if (5 == cos.length())
			{
				if (cos.startsWith("18"))
					return true;
				if (cos.startsWith("19"))
					return true;
				if (cos.startsWith("21"))
					return true;
			}
		}
		return ret;
	}

	public static void addAccount(String name, String number, String password, String cos, String cosname)
	{
		AccountEntry tempae = new AccountEntry();
		tempae.accountname = name;
		tempae.accountnumber = number;
		tempae.accountphonenumeber = number;
		tempae.cos = cos;
		tempae.cosname = cosname;
		tempae.password = password;
		
		ArrayList<AccountEntry> alist = getAccountEntries(false);
		alist.add(tempae);
		writeAccounts(alist); // just add the account by writing the account list again with the added account.
	}

	public static AccountEntry getaccount(String ocn, String dnis, boolean pfcos)
	{
		ArrayList<AccountEntry> alist = getAccountEntries(pfcos);
		if (null == alist)
			return null;
		for (AccountEntry ae : alist)
		{
			if (ae.accountnumber.equals(ocn) || ae.accountnumber.equals(dnis))
				return ae;
		}
		return null;
	}
	
	public static int countAccounts(boolean pfcos)
	{
		List<AccountEntry> alist = getAccountEntries(pfcos);
		return alist.size();
	}
	
	public static AccountEntry getaccount(String ocn, String dnis, boolean pfcos, ArrayList<AccountEntry> alist )
	{
		if (null == alist)
			alist = getAccountEntries(pfcos);		
		if (null == alist)
			return null;
		for (AccountEntry ae : alist)
		{
			if (ae.accountnumber.equals(ocn) || ae.accountnumber.equals(dnis))
				return ae;
		}
		return null;
	}


	public static ArrayList<AccountEntry> getAccountEntries(boolean pfcos)
	{
		ArrayList<AccountEntry> alist = new ArrayList<AccountEntry>();
		int idx = 1;
		try
		{			
			String mastr = getMultiAccounts();
			String[] acts = mastr.split("\n");
			if (null != mastr && mastr.length() > 0 && acts.length > 0)
			{
				AccountEntry ae = new AccountEntry();
				int fld = 0;
				for (String str : acts)
				{
					if ("PFNeWAcOuNt".equals(str))
					{
						if (!pfcos || ispfcos(ae.cos))
						{
							ae.id = idx++;
							alist.add(ae);
						}
						ae = new AccountEntry();
						fld = 0;
						continue;
					}
					switch (fld)
					{
						case 0:
							ae.accounttype = Integer.parseInt(str);				
							break;
						case 1:
							ae.accountname = str;
							break;
						case 2:
							ae.accountnumber = str;
							break;
						case 3:
							ae.accountphonenumeber = str;
							break;
						case 4:
							ae.password = str;
							break;
						case 5:
							ae.cos = str;
							break;
						case 6:
							ae.cosname = str;
							break;
						case 7:
							ae.acttype = str;
							break;
						case 8:
							ae.SessionID = str;
							break;
						case 9:
							ae.SessionTime = Long.parseLong(str);
							break;
						case 10:
							ae.SessionExpire = Long.parseLong(str);
							break;
						case 11:
							ae.parmlist = str;
							parseParms(ae, str);
							break;
					}
					fld++;
				}
			}
		} catch (Exception e) { Log.trace("FVMSTORE", e); }
		if (!pfcos)
			AppConfig.AccountList = alist;	
		return alist;
	}
	
	public static String getacts(int limit)
	{
		AbstractList<AccountEntry> alist = FileVMStore.getAccountEntries(false);
		int rgt = alist.size();
		if (0 != rgt)
		{
			int idx = 0;
			String ret = "";
			for (AccountEntry ae : alist)
			{
				String dnis = ae.accountnumber;
				if (ret.length() == 0)
					ret = dnis; // first account goes first with no comma
				else
					ret += ("," + dnis);
				idx++;
				if (limit > 0 && idx >= limit)
					break;
			}			
			return ret;
		}
		return null;
	}

	private static String getMultiAccounts()
	{
		String result = "";
		String data = "";
		int x = 0;
		
		try
		{
			File ufile = new File(DATAFILE_DIR, ".MultiAccounts");			

			FileInputStream fin = new FileInputStream(ufile);
			
			InputStreamReader inr = new InputStreamReader(fin);
			char[] buff = new char[(int) (ufile.length() + 512)];
			
			x = 0; 
			x = inr.read(buff, 0, buff.length);
			if (x > 0)
				data = new String(buff);
			else
				data = "";
			
			inr.close();
			fin.close();
		} catch (Exception e) { return result; }
		if (x > 0)
			result = UtilGenie.ug(data.substring(0,  x));
		return result;
	}
	
	private static void setMultiAccounts(CharSequence data)
	{
		writefile(".MultiAccounts", UtilGenie.gb(data));
	}

	public static void writeAccounts(ArrayList<AccountEntry> alist)
	{
		// encode a list of account entries and write them out
		if (null == alist)
			alist = AppConfig.AccountList;
		String curad = "";
		for (AccountEntry ae : alist)
		{
			curad += Integer.toString(ae.accounttype) + "\n" + ae.accountname + "\n" + ae.accountnumber + "\n" + ae.accountphonenumeber + "\n" + ae.password + "\n" + ae.cos + "\n" + ae.cosname + "\n" + ae.acttype + "\n" + 
					   ae.SessionID + "\n" + ae.SessionTime + "\n" + ae.SessionExpire + "\n" + ae.parmlist + "\nPFNeWAcOuNt\n";
		}
		Log.e("FVMSTORE", "Write accounts:" + alist.size());	
		setMultiAccounts(curad);
		AppConfig.AccountList = getAccountEntries(false); // rebuild master account list
	}

	public static void writefile(String name, String data)
	{
		writefileexplicit(DATAFILE_DIR, name, data);	
	}
	
	public static String readfile(String name)
	{
		return readfileexplicit(DATAFILE_DIR, name);	
	}

	public static void writefileexplicit(String dir, String name, String data)
	{
		FileOutputStream fos = null;
		try {
			File furl = new java.io.File(dir, name);
			fos = new FileOutputStream(furl);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(data);
			osw.close();
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			Log.trace("FVMSTORE", e);
		}
		finally
		{
			try { if (null != fos) fos.close(); } catch (Exception ex) { }
		}
	}
	
	private static String readfileexplicit(String dir, String name)
	{
		try	{
 			int x;
			File furl = new java.io.File(dir, name);
			FileInputStream fin = new FileInputStream(furl);
			InputStreamReader inr = new InputStreamReader(fin);
			char[] buff = new char[30000];

			x=0;
			x = inr.read(buff, 0, buff.length);

			String data;
			if (x > 0)
				data = new String(buff);
			else
				data = "";

			inr.close();
 			fin.close();
 			if (x > 0)
 				return new String(data.substring(0,  x));
 		} catch (Exception e) { }
 		return null;
		
	}
	
	public static void getVoicemailInfo(Voicemail vm)
	{
		int VTT = 0;
		String CNAM = "";
		String Duration = "";
		String RawCID = "";
		
		String vminfo = readfile(vm.getVMFilename());
		if (null != vminfo && vminfo.length() > 0)
		{
			String[] tokens = vminfo.split("!");
			int rgt = tokens.length;
			if (rgt > 0)
			{
				CNAM = tokens[0];
				if (1 < rgt) 
					Duration = tokens[1];
				if (2 < rgt) 
					VTT = Integer.parseInt(tokens[2]);
				if (3 < rgt)
				{
					RawCID = tokens[3];
					if (RawCID.contains("&lt;") && RawCID.contains("&gt;"))
					{
						int lt = RawCID.indexOf("&lt;");
						int gt = RawCID.indexOf("&gt;");
						RawCID = RawCID.substring(lt + 4, gt);
					}
					if (RawCID.contains("'") && RawCID.contains(">"))
					{	
						int ldq = RawCID.lastIndexOf('\'');
						int st = RawCID.indexOf('<', ldq);
						int ed = RawCID.lastIndexOf('>');
						RawCID = RawCID.substring(st + 1, ed);
					}
				}
			}
			if (CNAM.toUpperCase().startsWith("UNKNOWN") || CNAM.toUpperCase().startsWith("UNAVAI"))
				CNAM = "";
		}
		vm.CNAM = CNAM;
		vm.Duration = Duration;
		vm.VTTFlag = VTT;
		vm.RawCID = RawCID;
		
	}
	
	public static Voicemail getVoicemailByFile(VoicemailAppService app, String StoreItem)
	{
		File datadir = new File(DATAFILE_DIR, StoreItem);
		if (null == datadir || !datadir.exists())
			return null;
		if (!datadir.isFile())
			return null;

		String[] tokens = StoreItem.split("_", 5);
		int rgt = tokens.length;
		if (4 > rgt) // because the flags always should be there when a file really is a voicemail.
			return null;
		
		String DomainID = tokens[0];
		String DNIS = tokens[1];
		String ANI = tokens[2];
		String OCN = tokens[3];
		
		String flags = "";
		if (4 < rgt)
			flags = tokens[4];
		boolean NEW = flags.contains("N");
		boolean DEL = flags.contains("D");
		boolean LOCK = flags.contains("L");

		int MsgType = 0;
		if (DomainID.endsWith("F"))
		{
			MsgType = 2;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("S"))
		{
			MsgType = 3;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("R"))
		{
			MsgType = 4;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("M"))
		{
			MsgType = 1;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("V"))
		{
			MsgType = 5;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("O"))
		{
			MsgType = 6;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		else if (DomainID.endsWith("I"))
		{
			MsgType = 7;
			DomainID = DomainID.substring(0, DomainID.length() - 1);
		}
		
		String CNAM = "";
		String Duration = "";
		String VTT = "";
		int VTTFlag = 0;

		char[] buff = new char[2048];
		FileInputStream fin = null;
		InputStreamReader inr = null;
		
		try
		{
			fin = new FileInputStream(datadir);
			inr = new InputStreamReader(fin);
			
			String str;
			int x = inr.read(buff, 0, buff.length);
			if (x > 0)
				str = new String(buff);
			else
				str = "";
			
			if (x > 0)
			{
				tokens = str.substring(0,  x).split("!");
				rgt = tokens.length;
				if (rgt > 0)
				{
					CNAM = new String(tokens[0]);
					if (1 < rgt) 
						Duration = new String(tokens[1]);
					if (2 < rgt) 
						VTTFlag = Integer.parseInt(tokens[2]);
				}
			}
			
			VTT = getVTT(DomainID);
			if (null == VTT)
				VTT = "";
			
			Voicemail rval = new Voicemail (app, StoreItem, DomainID, DNIS, ANI, OCN, CNAM, Duration, VTT, NEW ? 1 : 0, DEL ? 1 : 0, VTTFlag,  LOCK ? 1 : 0, MsgType, null);
			return rval;
		} catch (Exception e) { Log.trace("FVMSTORE", e); } finally
		{
			// be sure to close anything we opened so nothing leaks.
			try {
				if (null != inr)
					inr.close();
				if (null != fin)
					fin.close();
			}catch (Exception e1) { Log.trace("FVMSTORE", e1); }
		}
		return null;
	}

	
	public int getVoicemails(int sortorder, VoicemailList vms)
	{
		String CNAM = "";
		String Duration = "";
		String VTT = "";
		int VTTFlag = 0;

		
		Log.d("FVMSTORE", "Get Voicemails");
		File storedir = new File(DATAFILE_DIR);

		int maxfiles = 0;
		String[] files = storedir.list(new FVMS_VMFileFilter());
		if (null == files)
		{
			Log.e("FVMSTORE", "GETVMS got a NULL?????");
			maxfiles = -1;
		}
		else
		{
			maxfiles = files.length;
			for (String datafile : files)
			{
				try	{
					
					String[] tokens = datafile.split("_", 5);
					int rgt = tokens.length;
					if (4 > rgt) // because the flags always should be there when a file really is a voicemail.
						continue;
				
					String DomainID = tokens[0];
					int len = DomainID.length() - 1;
					int MsgType = 0;
					if (19 < len)
					{
						switch (DomainID.charAt(len))
						{
						case 'F':
							MsgType = 2;
							break;
						case 'R':
							MsgType = 4;
							break;
						case 'S':
							MsgType = 3;
							break;
						case 'M':
							MsgType = 1;
							break;
						case 'V':
							MsgType = 5;
							break;
						case 'O':
							MsgType = 6;
							break;
						case 'I':
							MsgType = 7;
							break;
						}
						if (0 != MsgType)
							DomainID = DomainID.substring(0, len);
					}
						
						
					String flags = "";
					if (4 < rgt)
						flags = tokens[4];
					boolean NEW = flags.contains("N");
					boolean DEL = flags.contains("D");
					boolean LOCK = flags.contains("L");
						
					if (AppConfig.MaxMem)
					{
						vms.addElement(new Voicemail(App, datafile, DomainID, tokens[1], tokens[2], tokens[3], CNAM, Duration, VTT, NEW ? 1 : 0, DEL ? 1 : 0, VTTFlag,  LOCK ? 1 : 0, MsgType, null));
					}
					else
					{
						vms.addElement(new Voicemail(App, datafile, new String(DomainID), new String(tokens[1]), new String(tokens[2]), new String(tokens[3]), CNAM, Duration, VTT, NEW ? 1 : 0, DEL ? 1 : 0, VTTFlag, LOCK ? 1 : 0, MsgType, null));
					}


				} catch (Exception e) { Log.trace("FVMSTORE", e); }
			}
		}
		return maxfiles;
	}

	public static final class FVMS_VMFileFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File arg0, String name)
		{
			try {
				if (name != null && name.endsWith(".pf"))
					return true;
			} catch (Exception e) { }
			return false;
		}
	}

	public static void save(Voicemail vm)
	{
		if (null != vm)
		{
			writefile(vm.getVMFilename(), vm.getVMFileData());
			if (vm.VTT.length() > 0)
				saveVTTData(vm);
		}	
	}
	
	public static void delete(Voicemail vm, boolean justinfofile)
	{
		try {
			if (null != vm)
			{				
				// delete all of the information for this data record file.				
				File f = new File(DATAFILE_DIR, vm.getVMFilename());
				if (f.exists())
				{
					if (!f.delete())
					{
					}
				}
				
				if (!justinfofile)
				{
					f = null;
					if (2 == vm.MsgType)
						f = getFaxFile(vm, false);
					else
						f = getAudioFile(vm, false);
					if (f.exists())
					{
						if (!f.delete())
						{
						}
					}
					
					f = new File(DATAFILE_DIR, vm.DomainID + ".txt");
					if (f.exists())
						f.delete();
				}
			}
		} catch (Exception e) { Log.e("FVMSTORE", "Exception deleting something..."); }
	}
	
	public static Intent shareMessage(Context ctx, Voicemail vm, int sharetype)
	{
		String name = vm.DomainID;
		String destname = null;
		String type = "";
		String text = null;

		switch (vm.MsgType)
		{
		case 0:
		case 4:
			if (0 == sharetype || 1 == sharetype)
			{
				name += ".fvvm"; // audio player
				destname = "audio.mp3" ;
				type = "audio/mp3";
			}
			if (0 == sharetype || 2 == sharetype)
			{
				if (0 != vm.VTTFlag)
				{
					text = vm.VTT;
					if (type.length() == 0)
						type = "text/plain";
					else
						type = "text/plain|" + type;
				}
			}
			break;
		case 2:
			name += ".pdf";
			destname = "fax.pdf";
			type = "application/pdf";
			break;
		case 3:
			type = "text/plain";
			text = getVTT(vm.DomainID);
			break;
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("*/*");
		String[] mimetypestrings = type.split("\\|");
		sendIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypestrings);
		if (null != destname)
		{
			File urifile = new File(DATAFILE_DIR, name);
			File destfile = new File(ctx.getCacheDir(), destname);
			try {
				destfile.delete(); // replace any previous shared cache copy
			} catch (Exception e) {}
			FileVMStore.copy(urifile, destfile);
			Uri URI = FileProvider.getUriForFile(ctx, "com.prisaza.voicemailplus", destfile);
			sendIntent.putExtra(Intent.EXTRA_STREAM, URI);
	
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		if (null != text)
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return sendIntent;
	}

	
	
	public static void update(Voicemail vm) throws IOException 
	{
		if (null == vm) {
			throw new IOException ("Null VM");
		}
		
		String oldname = vm.RecID;
		if (null == oldname || oldname.length() <= 0)
		{
			throw new IOException ("No Record");
		}
		
		try {
			String vmname = vm.getVMFilename();
			if (!vmname.equals(oldname))
			{
				File vmfile = new File(DATAFILE_DIR, oldname);
				if (vmfile.exists())
				{
					File newname = new File(DATAFILE_DIR, vmname);
					vmfile.renameTo(newname);
				}
				else
				{
					throw new IOException ("No VM File: " + vmfile.getName());
				}					
			}
		} 
		catch (Exception e) { throw new IOException (e.toString()); }
	}
	
	public static void writeraw(byte[] filedata, String dir, String FileName)
	{
		Log.d("FVMSTORE", "WA: " + dir + ":" + FileName);
		File localfile = new File(dir, FileName);		
		if (localfile.exists())
			try { localfile.delete(); } catch (Exception E) { }

		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(localfile);
			fos.write(filedata);
		} catch (Exception e) { Log.trace("FVMSTORE", e); } 
		finally 
		{
			try {
				if (null != fos) 
					fos.close();
			}
			catch (Exception ex) { Log.trace("FVMSTORE", ex); }
		}
	}

	public static boolean copy(File source, File dest)
	{
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			
			byte[] buf = new byte[1024];
			int len;	
			int sofar = 0;
			while ((len = in.read(buf)) > 0) {	
				sofar += len;
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			if (sofar == source.length())
				result = true;
		} catch (Exception e) { Log.trace("FVMSTORE", e); }
		finally
		{
			try { if (null != in) in.close(); } catch (Exception ex) { }
			try { if (null != out) out.close(); } catch (Exception ex) { }
		}
		return result;		
	}
	
	public static boolean fcopy(Context ctx, boolean from_sdcard, boolean deletefrom)
	{
		File intdir = null;
		String path = null;
		usingSDCard();
		if (from_sdcard)
		{
			intdir = new File(EXTERNAL_DIR);
			path = ctx.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/"; // this is the new internal storage path
		}
		else
		{
			path = EXTERNAL_DIR;
			intdir = new File(ctx.getDir("data", Context.MODE_PRIVATE).getAbsolutePath());
			File destdir = null;
			destdir = new File(path);
			if (!destdir.exists())
			{
				try
				{
					destdir.mkdirs();
				} catch (Exception e) 
				{ 
					Log.trace("FVMSTORE", e);
					return false;
				}
			}			
		}
		String[] files = intdir.list();
		if (null != files)
		{
			for (String datafile : files)
			{
				File src = new File(intdir.getAbsolutePath(), datafile);
				File dest = new File(path, datafile);
				boolean result = FileVMStore.copy(src, dest);
				if (result)
				{
					if (deletefrom)
					{
						try {
							src.delete(); // delete the source file to do a move instead of a copy.
						} catch (Exception e) {Log.trace("FVMSTORE", e);}
					}
				}
				else
					return false;						
			}
		}
		return true;
	}

	public static void parseParms(AccountEntry ae, String parms)
	{
		String[] r = parms.split(",");
		
		for (int x = 0; x < r.length; x += 2)
		{
			if ("220.5".equals(r[x]))
			{
				if ("N".equals(r[x + 1]))
					ae.cid = false;
				else
					ae.cid = true;
			}
		}
	}
	
	public static void updateEntry(AccountEntry ae, ArrayList<AccountEntry> alist)
	{
		for (int x = 0; x < alist.size(); x++)
		{
			if (alist.get(x).id == ae.id)
			{
				alist.set(x, ae);
				break;
			}
		}
	}

	public static AccountEntry findaccount(String dnis, String ocn)
	{
		return getaccount(ocn, dnis, false);
	}

	public static boolean accountSave(AccountEntry ae)
	{
		ArrayList<AccountEntry> alist = getAccountEntries(false);
		int rgt = alist.size();
		for (int x = 0; x < rgt; x++)
		{
			if (alist.get(x).id == ae.id)
			{
				alist.set(x, ae);
				writeAccounts(alist);
				return true;
			}
		}
		return false;
	}

	public static String accountForVM(Voicemail vm)
	{
		ArrayList<AccountEntry> alist = getAccountEntries(false);
		int rgt = alist.size();
		if (rgt > 0)
		{
			String phone;
			if (vm.OCN.length() > 0)
				phone = vm.OCN;
			else
				phone = vm.DNIS;
			for (int x = 0; x < rgt; x++)
			{
				if (phone.equals(alist.get(x).accountnumber))
				{
					vm.Account = x;
					return alist.get(vm.Account).accountname;
				}
			}
		}
		return "";
	}

	public static String accountForNum(String phone)
	{
		ArrayList<AccountEntry> alist = getAccountEntries(false);
		int rgt = alist.size();
		if (rgt > 0)
		{
			for (int x = 0; x < rgt; x++)
			{
				if (phone.equals(alist.get(x).accountnumber))
					return alist.get(x).accountname;
			}
		}
		return "";
	}

	static public void updaterecents(String name, String number)
	{
		MessageService.TRUENUMBER = number; // remember the number dialed so it can be used right after dialing.
		
		// stick the number on the top of a list of numbers the user has dialed.
		String recents = readfile("recentdial");
		if (null == recents)
			recents = "";
		recents = name + "\r" + number + "\r" + UtilGenie.datetime(false) + "\n" + recents;
		writefile("recentdial", recents);
		return;
	}
	
	static public void clearrecents()
	{
		writefile("recentdial", "");
	}

	static public String createExternalStoragePublicFile(String source, String dest) {
		String result = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			// Get the public directory for the app on external storage.
			File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PrisaZa");
			File file = new File(path, dest);
			File srcfile = new File(source);
			if (path.mkdirs())
			{
				FileVMStore.writefileexplicit(path.getAbsolutePath(), ".nomedia", " "); // do not allow the media store to see this audio
			}
			Log.d("FVMSTORE", "Pub copy:\n" + srcfile.getAbsolutePath() + "\n" + file.getAbsolutePath());
			if (FileVMStore.copy(srcfile, file)) // temp to external storage
				result = file.getAbsolutePath();
		}
		return result;
	}

	public static File getAudioFile(Voicemail vm)
	{
		return getAudioFile(vm, true);
	}

	public static File getFaxFile(Voicemail vm)
	{
		return getFaxFile(vm, true);
	}

	private static File getFaxFile(Voicemail vm, boolean EnsureExists)
	{
		if (null == vm)
			return null;
		File audioFile = new File(DATAFILE_DIR, vm.DomainID + ".pdf");
		File rval = null;
		if (EnsureExists)
		{
			if (audioFile.exists())
				rval = audioFile;
		}
		else
		{
			rval = audioFile;
		}
		return rval;
	}
	
	private static File getAudioFile(Voicemail vm, boolean EnsureExists)
	{
		if (null == vm)
			return null;
		File audioFile = new File(DATAFILE_DIR, vm.DomainID + ".fvvm");
		File rval = null;
		if (EnsureExists)
		{
			if (audioFile.exists())
			{
				if (MIN_MP3_SIZE < audioFile.length())
					rval = audioFile;
				else
				{
					Log.d("FVMSTORE", "deleting bad file.. " + audioFile.length());
					audioFile.delete();
				}
			}
		}
		else
		{
			rval = audioFile;
		}
		return rval;
	}
	
	private static final long MIN_MP3_SIZE = 2048;
	
	public static boolean faxFileExists(Voicemail vm)
	{
		try
		{
			File file = getFaxFile(vm, true); 
			if (null != file)
				return true;
		} catch (Exception e) {}
		return false;
	}

	public static void saveAudio(Voicemail vm, byte[] audioData)
	{
		if (null != vm && null != audioData && audioData.length > 0)
		{
			File audioFile = getAudioFile(vm, false);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(audioFile);
				fos.write(audioData);
			} catch (Exception e) { Log.trace("FVMSTORE", e); audioFile.delete(); }
			finally
			{
				try
				{
					if (null != fos)
						fos.close();
				} catch (Exception ex) { Log.trace("FVMSTORE", ex); }
			}
		}
	}

	public static void saveFax(Voicemail vm, byte[] faxData)
	{
		if (null != vm && null != faxData && faxData.length > 0)
		{
			File faxFile = getFaxFile(vm, false);
			if (null != faxFile)
			{
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(faxFile);
					fos.write(faxData);
				} catch (Exception e) { Log.trace("FVMSTORE", e); faxFile.delete(); }
				finally
				{
					try
					{
						if (null != fos)
							fos.close();
					} catch (Exception e) { }
				}
			}
		}
	}

	public static void saveVTTData(Voicemail vm)
	{
		if (3 == vm.MsgType && null != vm.ConvId && vm.ConvId.length() > 0)
			writefile(vm.DomainID + ".txt", vm.VTT + VTT_DELIM + vm.ConvId);
		else
			writefile(vm.DomainID + ".txt", vm.VTT);
	}
	
	static final String VTT_DELIM = "\u0000";
	
	public static String getVTT(String RecID)
	{
		String result = null;
		String vtt = readfile(RecID + ".txt");
		if (null != vtt)
		{
			String[] sep = vtt.split(VTT_DELIM); // the text is stored before the delimiter
			result = sep[0];
		}
		return result;
	}
	
	public static void DeleteData(boolean audio)
	{
		File storedir = null; 
		storedir = new File(DATAFILE_DIR);
		String[] files = storedir.list();
		if (null != files)
		{
			Log.d("FVMSTORE", "delete user data");
			int rgt = files.length;
			if (rgt > 0)
			{
				for (String datafile : files)
				{
					if (audio)
					{
						if (!(datafile.endsWith("vvm") || datafile.endsWith("pdf") || datafile.endsWith("txt")))
							continue; // not a mail related message file, do not delete
					}
					File fpath = new File(storedir, datafile);
					if (fpath.isFile())
					{
						try { fpath.delete(); } catch (Exception e) { }
					}
				}
			}
		}
	}
	
	public static long fileusage(String path)
	{
		long size = 0;
		File storedir = null;

		try {
			storedir = new File(path);
			String[] files = storedir.list();
			if (null != files)
			{
				for (String datafile : files)
				{
					File file = new File(path, datafile);
					size += file.length();
				}
			}
		} catch (Exception e) { Log.trace ("FVMSTORE", e); }
		return size;
	}
	
	// OPTIONS INTERFACE

	public static void setOption(String option, boolean b)
	{
		File optfile = new File(DATAFILE_DIR, option);		
		try	{
			if (b)
				optfile.createNewFile(); // create the marker file indicating that this option is set.
			else
			{
				if (optfile.exists()) 
					optfile.delete();
			}
		} catch (Exception e) { }
	}

	public static void setOption(String option, int x)
	{
		File optfile = new File(DATAFILE_DIR, option);		
		FileOutputStream fo = null;
		try	{
			fo = new FileOutputStream(optfile);
			fo.write(x);
		} catch (Exception e) { }
		finally
		{
			try
			{
				if (null != fo)
					fo.close();
			} catch (Exception e) { }
		}
	}
	
	public static void setOption(String option, long dx)
	{
		File optfile = new File(DATAFILE_DIR, option);		
		FileOutputStream fo = null;
		DataOutputStream out = null;
		try	{
			fo = new FileOutputStream(optfile);
			out = new DataOutputStream(fo);
			out.writeLong(dx);
		} catch (Exception e) { }
		finally
		{
			try
			{
				if (null != out)
					out.close();
			} catch (Exception e) { }
			try
			{
				if (null != fo)
					fo.close();
			} catch (Exception e) { }
		}		
	}
	public static void setStringOption(String option, String s)
	{
		writefile(option, s);
	}
	
	public static boolean isOption(String option) // check for an option marker file being present
	{
		File optfile = new File(DATAFILE_DIR, option);		
		return optfile.exists();
	}

	public static int getIntOption(String option)
	{
		// read an integer state from an option file, -1 if it is not set.
		File optfile = new File(DATAFILE_DIR, option);		
		int rval = -1;
		FileInputStream fi = null;
		if (optfile.exists())
		{
			try	{
				fi = new FileInputStream(optfile);
				rval = fi.read();
				if (255 == rval)
					rval = -1;
			} catch (Exception e) { } 
			finally 
			{
				try {
					if (null != fi) 
						fi.close();
				}
				catch (Exception ex) {}
			}
		}
		return rval;
	}
	
	public static long getLongOption(String option)
	{
		// read a long state from an option file, -1 if it is not set.
		File optfile = new File(DATAFILE_DIR, option);		
		long rval = -1;
		FileInputStream fi = null;
		DataInputStream in = null;
		if (optfile.exists())
		{
			try	{
				fi = new FileInputStream(optfile);
				in = new DataInputStream(fi);
				rval = in.readLong();
				if (255 == rval)
					rval = -1;
			} catch (Exception e) { } 
			finally 
			{
				try {
					if (null != in) 
						in.close();
				}
				catch (Exception ex) {}
				try {
					if (null != fi) 
						fi.close();
				}
				catch (Exception ex) {}
			}
		}
		return rval;
	}
	
	public static String getStringOption(String option)
	{
		File optfile = new File(DATAFILE_DIR, option);		
		String rval = null;
		if (optfile.exists())
		{		
			FileInputStream f = null;
			InputStreamReader s = null;
			int x = 0;
			char[] buff = new char[255];
			try
			{
				f = new FileInputStream(optfile);
				s = new InputStreamReader(f);
				x = s.read(buff, 0, buff.length);
				if (x > 0)
					rval = new String(buff);
				else
					rval = "";
			} catch (FileNotFoundException e1) {
			} catch (Exception e1) {
				Log.trace("FVMSTORE", e1);
			} finally {
				try
				{
					if (null != s)
						s.close();
					if (null != f)
						f.close(); 
				} catch (Exception e) { Log.trace("FVMSTORE", e); } 
			}
			if (x > 0)
				rval = rval.substring(0,  x);
			if (null == rval)
				return null;
		}
		else
			return null;
		
		return new String(rval);
	}
	
	public static boolean checkAudioFile(String DomainID)
	{
		try
		{
			File audioFile = new File(DATAFILE_DIR, DomainID + ".fvvm");
			if (audioFile.exists())
				return true;
		} catch (Exception E) { }
		return false;
	}

}
