/*
 * Wraps Android logging so that each message can also be appended to a local file at
 * AppConfig.APPLOG when AppConfig.DebugLog is set, while the system log is written only when
 * AppConfig.IsDevDevice is true. Once that file passes 100000 bytes, dolog hands it to submitLog.
 * submitLog moves it to a ".send" copy, may zip it, and posts it on a background thread through
 * MiddleComm together with a device and status report. A second file, plog under AppConfig.MYDIR,
 * keeps recent push timing lines, which pushinfo reformats for that report. loginit and debugOnOff
 * set the flags that the other methods read.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class Log
{

	/**
	 * Calls android.util.Log.d only on a dev device with a non-null message and returns its
	 * result, otherwise -1; the file copy through locallog does not depend on IsDevDevice.
	 */
	public static int d(String tag, String msg) 
	{	
		locallog(tag,msg);
		return(msg != null && com.prisaza.voicemailplus.AppConfig.IsDevDevice ? android.util.Log.d(tag, msg) : -1);
	}
	
	/**
	 * Same pattern as d, at warning level.
	 */
	public static int w(String tag, String msg) 
	{
		locallog(tag,msg);
		return(msg != null && com.prisaza.voicemailplus.AppConfig.IsDevDevice ? android.util.Log.w(tag, msg) : -1);
	}
	
	/**
	 * Same pattern as d, at info level.
	 */
	public static int i(String tag, String msg) 
	{
		locallog(tag,msg);
		return(msg != null && com.prisaza.voicemailplus.AppConfig.IsDevDevice ? android.util.Log.i(tag, msg) : -1);
	}
	
	/**
	 * Same pattern as d, at error level.
	 */
	public static int e(String tag, String msg) 
	{
		locallog(tag,msg);
		return(msg != null && com.prisaza.voicemailplus.AppConfig.IsDevDevice ? android.util.Log.e(tag, msg) : -1);
	}
	
	/**
	 * Serializes the DOM with indentation and logs it at info level. The transform runs only when
	 * there is somewhere to send the text: the system log on a dev device, or the file when debug
	 * logging is on and a path is set. Any exception from the transform or the logging is
	 * swallowed.
	 */
	public static void xml(String tag, Document doc)
	{
		if(doc != null && (AppConfig.IsDevDevice || (AppConfig.DebugLog && AppConfig.APPLOG.length() != 0)))
		{
			try
			{
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer trans = tf.newTransformer();
				trans.setOutputProperty(OutputKeys.INDENT, "yes");

				StreamResult res = new StreamResult(new StringWriter());
				Source src = new DOMSource(doc);
				trans.transform(src, res);
				String xml = res.getWriter().toString();
	            
	            if(AppConfig.IsDevDevice)
	            	android.util.Log.i(tag, xml);
	            // locallog checks DebugLog again, so a dev device with DebugLog off sends the XML
	            // to the system log only.
	            locallog(tag,xml);
	        } 
			catch(Exception e)
			{		
			}        	
		}
	}

	/**
	 * File logging happens only while AppConfig.DebugLog is true.
	 */
	private static void locallog(final String tag, final String msg)
	{
		if(AppConfig.DebugLog)
    	{
    		dolog(tag,msg);
    	}
	}
    
    /**
     * Appends one record made of the timestamp, the tag and the message separated by spaces, ended
     * by a single carriage return. An empty APPLOG path turns this off, and exceptions, including
     * a null tag or message failing in getBytes, are swallowed.
     */
    public static void dolog(String tag, String msg)
    {
    	if(AppConfig.APPLOG.length() != 0)
    	{
    		try
    		{	
    			File dataFile = new File(AppConfig.APPLOG);
    			FileOutputStream outStream = new FileOutputStream(dataFile, true);
    			try
    			{
    				outStream.write(UtilGenie.datetime(true).getBytes());
    				outStream.write(' ');
    				outStream.write(tag.getBytes());
    				outStream.write(' ');
    				outStream.write(msg.getBytes());
    				outStream.write('\r');
    			}
    			finally
    			{
    				// Closing in finally releases the handle even when a write fails.
    				outStream.close();
    			}
    			// The size is read after close, so the new record is counted. Past 100000 bytes
    			// the file goes to submitLog, which renames it, so the next call starts a fresh
    			// file.
    			if(100000 < dataFile.length())
    				submitLog(FileVMStore.getStringOption(".email"),null);
    		}
    		catch(Exception e)
    		{
    		}
    	}
    }

    
    /**
     * With log null it sends the current APPLOG file; with a non-null log it sends that string and
     * leaves the file untouched. The rename and zip run on the caller's thread, while reading and
     * uploading run on a new thread, so the method returns before the send finishes.
     */
    public static void submitLog(final String email, final String log)
    {
		File dataFile = new File(AppConfig.APPLOG);
		if(log == null)
		{	
			// When the file is absent there is nothing to send and no thread is started.
			if(!dataFile.exists())
	    		return;
			// Moving the content to .send lets new log lines go to a fresh APPLOG while the old
			// content is uploaded.
			dataFile.renameTo(new File(AppConfig.APPLOG + ".send"));
			String[] files = new String[]
			{ 
				AppConfig.APPLOG + ".send"
			};
			// zip returns at once unless AppConfig.ZLOG is set; the current millisecond time in
			// the name gives each call its own archive on external storage.
			zip(files, Environment.getExternalStorageDirectory().getPath() + "/log_" + System.currentTimeMillis());
		}
		
        Thread bthd = new Thread()
        {
            public void run() 
            {        
        		// If reading .send fails, the upload still goes ahead with an empty log.
        		String biglog = "";
        		if(log == null)
        		{
        			try
        			{
	    				StringBuilder contents = new StringBuilder(250000);
	    				BufferedReader input =	new BufferedReader(new FileReader(AppConfig.APPLOG + ".send"));
	    				for(String line = null;(line = input.readLine()) != null;)
	    				{
	    					// Lines are rejoined with CRLF whatever their original endings.
	    					contents.append(line).append("\r\n");
	    				}
	    				input.close();
	    				biglog = contents.toString(); 
        			}
        			catch(Exception e)
        			{
        				
        			}
        		}
        		else
        			biglog = log;
        		
        		final String p = commondata(email);
    			

        		final String u = "android_log.php";
        		// Header name/value pairs. Only file-based sends include the plog push list,
        		// because commonreportdata(true) leaves it out.
        		final String[] h = log != null ? new String[]{"laststatus",commonreportdata(true) ,"log",biglog} : new String[]{"laststatus",commonreportdata(false) ,"log",biglog};
        		final MiddleComm mc = new MiddleComm();
        		mc.NOSESSION = true;
        		mc.NOLOG = true;
    			int i = 0;
    			// Up to three attempts. A non-200 reply or an exception moves straight to the next
    			// try with no delay.
    			for(;3 > i; i++)
    			{
    				Log.d("FVM+", "submit try #" + (i + 1));
    				try
    				{
	    				String data = mc.getString(null, null, u, p, h);
	    				if(200 != mc.HTTPRC)
	    				{
	    					Log.e("FVM+", "RC " + mc.HTTPRC + "/HR " + data);
	    					continue;
	    				}
	    				// Setting 5 marks success; otherwise the counter ends at 3, and the check
	    				// after the loop tells the two apart.
	    				i = 5;
	    				break;
    				}
    				catch(Exception e)
    				{
    					trace("FVM+", e);
    				}
    			}

				if(5 != i)
				{				
					Log.e("FVM+", "failed sending log!");
				}
				else
				{
					// Only a file-based send has a .send copy to remove; after a failure the copy
					// stays on disk.
					if(log == null)
					{
						File del = new File(AppConfig.APPLOG + ".send");
						if(del.exists())
							del.delete();
					}
					Log.e("FVM+", "sent log!");
				}	
            }
        };
         
        bthd.start();
    }
    
    
    /**
     * Builds the flat comma-separated name,value list that submitLog sends as p. mbinfo holds the
     * last sync time and the stored sync info only when .SyncTime is positive; otherwise it is
     * empty.
     */
    public static String commondata(final String email)
    {
    	String lastsync = "";
    	long lastsynctime = FileVMStore.getLongOption(".SyncTime");
    	String mbinfo = FileVMStore.getStringOption(".SyncInfo");
    	if(0 < lastsynctime)
    	{ 
    		lastsync = UtilGenie.millstodatetime(lastsynctime, false) + "\n" + mbinfo;
    	}
    	
    	return("package_name," + G.APP_PACKAGE 
    			+ ",package_version," + G.APP_VERSION
    			+ ",phone_number," + AppConfig.PhoneNumber 
				+ ",phone_model," + G.PHONE_MODEL 
				+ ",android_version," + G.ANDROID_VERSION 
				+ ",carrier," + AppConfig.Carrier 
				+ ",imei," + AppConfig.IMEI
				+ ",mccmnc," + AppConfig.MCCMNC
				+ ",email," + email
				+ ",toptext," + AppConfig.LastTopText
				+ ",mbinfo," + lastsync);
    }
    
    
    /**
     * Assembles a multi-line status text from AppConfig flags and stored options, one labelled
     * value per CRLF line. Stored push, run and delete times of zero or less become empty strings.
     */
    public static String commonreportdata(boolean nopush)
    {
    	String push = "";
    	long ptime = FileVMStore.getLongOption(".PRTime");
    	if(0 < ptime)
    		push = UtilGenie.millstodatetime(ptime, false);
    	
    	String rt = "";
    	long lrt = FileVMStore.getLongOption(".RunTime");
    	if(0 < lrt)
    		rt = UtilGenie.millstodatetime(lrt, false );
    	
    	String dtime = "";
    	long dt = FileVMStore.getLongOption(".DelTime");
    	if(0 < dt)
    		dtime = UtilGenie.millstodatetime(dt, false);
    	
    	String account = "\r\nAccnt : " + FileVMStore.getacts(-1);
    	// Estimates boot time as wall clock minus time since boot; for example, now 1,000,000 ms
    	// with elapsedRealtime 400,000 ms gives 600,000.
    	long dbooted = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    	
    	String latres = 
    		AppConfig.LastStatus 
    		+ "\r\nPush  : " + AppConfig.PushEnabled
    		+ "\r\nPoll  : " + AppConfig.PollEnabled
    		+ "\r\nRFP : " + AppConfig.RegFailPoll
    		+ "\r\nPushI : " + AppConfig.PushReg + " / " + push
    		+ "\r\nPushR : " + FileVMStore.getStringOption(".PRes")
    		+ "\r\nPushST: " + UtilGenie.millstodatetime(FileVMStore.getLongOption(".PSTime"), true)
    		+ "\r\nSyncd : " + AppConfig.SyncDeleteEnabled
    		+ "\r\nAutoDL: " + AppConfig.IsAutoLoad
    		+ "\r\nLastRT: " + rt
    		+ "\r\nRuncnt: " + FileVMStore.getLongOption(".Runs")
    		+ "\r\nMsgsP : " + FileVMStore.getLongOption(".Mcount")
    		+ "\r\nDeltim: " + dtime
    		+ "\r\nBeat: " + UtilGenie.millstodatetime(FileVMStore.getLongOption(".beat"), true)
    		+ "\r\nBoot: " + UtilGenie.millstodatetime(FileVMStore.getLongOption(".boot"), true)
    		+ "\r\nShut: " + UtilGenie.millstodatetime(FileVMStore.getLongOption(".shutdown"), true)
    		+ "\r\nStart: " + UtilGenie.millstodatetime(FileVMStore.getLongOption(".start"), true)
    		+ "\r\nDB: " + UtilGenie.millstodatetime(dbooted, true)
    		+ "\r\nIGB : " + AppConfig.IGNOREUNKNOWN
    		+ "\r\nIGNC : " + AppConfig.IGNORENOCON
    		+ "\r\nEmpty: " + AppConfig.EmptyOnExit
    		+ "\r\nMcnt : " + AppConfig.MissedCounter
    		+ "\r\nProx: " + AppConfig.ProxAvail
    		+ "\r\nNoMis: " + AppConfig.NoMissed
    		+ "\r\nWid : " + MessageService.hasWidgets
    		+ "\r\nMem : " + AppConfig.UseInternal
    		+ "\r\nISO : " + AppConfig.NETISO
    		+ "\r\nPT  : " + AppConfig.PhoneType
    		+ "\r\nPwr : " + AppConfig.PowerUser
    		+ "\r\nAPPID : " + "10074"
    		+  "\r\nAPPCOD: " + G.APP_CODE
    		+ "\r\n" + AppConfig.LastSDSpace
    		+ account
    		+ "\r\nData : " + DataStats.dumpdataraw()
    		+ "\r\nLast Activate: " + FileVMStore.getStringOption(".lastact")
    	;
    	// Check results are added only when a result object exists and its code is non-zero.
    	if(null != AppConfig.CheckResult && 0 != AppConfig.CheckResult.checkres)
    	{
    		latres += "\r\nCheck res:";
    		latres += "\r\nTime:" + UtilGenie.millstodatetime(AppConfig.CheckResult.checktime, false);
    		latres += "\r\nRes:" + AppConfig.CheckResult.checkres;
    		for(int i = 0; i < AppConfig.CheckResult.checks.size(); i++)
    			latres += "\r\n" + AppConfig.CheckResult.checks.get(i);
    	}
    	
    	// With nopush false, the formatted plog list is appended.
    	if(!nopush)
    		latres += "\r\n" + pushinfo();
    	
    	return(latres);
    }
    
    
    /**
     * Captures the full stack trace as text, so it can go to the file log and, on dev devices, to
     * the system log at error level.
     */
    public static void trace(String tag, Throwable e)
    {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);		
		locallog(tag, result.toString());
		if(com.prisaza.voicemailplus.AppConfig.IsDevDevice) 
			android.util.Log.e(tag, result.toString());
    }

    
    /**
     * Sets IsDevDevice from a fixed list of phone numbers; a null PhoneNumber leaves the flag
     * unchanged.
     */
    public static void loginit()
    {
	    if(null != AppConfig.PhoneNumber)
	    {
	    	if(AppConfig.PhoneNumber.equals("5555550101") ||
	    	   AppConfig.PhoneNumber.equals("5555550102") ||
	    	   AppConfig.PhoneNumber.equals("5555550103") ||
	    	   AppConfig.PhoneNumber.equals("5555550104") ||
	    	   AppConfig.PhoneNumber.equals("5555550105") ||
	    	   AppConfig.PhoneNumber.equals("5555550106") ||
	    	   AppConfig.PhoneNumber.equals("5555550107") ||
	    	   AppConfig.PhoneNumber.equals("5555550108") ||
	    	   AppConfig.PhoneNumber.equals("5555550109"))
	    		AppConfig.IsDevDevice = true;
	    	else
	    	{
	    		AppConfig.IsDevDevice = false;
	    	}
	    }
    }
    
    
    /**
     * Saves the new DebugLog setting, then uploads the current log file when logging is turned off
     * or a send is requested; turning debug on without sendlog keeps logging local only.
     */
    public static void debugOnOff(boolean debug, boolean sendlog, Context c)
    {
    	com.prisaza.voicemailplus.AppConfig.DebugLog = debug;
        AppSettings.saveprefs(c);
        if(!debug || sendlog)
        	Log.submitLog(FileVMStore.getStringOption(".email"), null);
    }
    
    
	/**
	 * Appends a push timing record to the plog file on a background thread.
	 */
	public static void pushlog(final long sent, final long recv, final String net)
	{	
		// Runs plog off the caller's thread. plog is synchronized, so concurrent pushes write one
		// at a time.
		Thread bthd = new Thread(
			new Runnable()
			{
			    public void run()
			    {
			    	try
			    	{
			    		Log.plog(sent, recv, net);
			    	}
			    catch(Exception e)
		    	{
		    		Log.trace("FVM+", e);		    		
		    	}
			    }
			}
		, "PlogThread");
		bthd.start();
	}

	
	static synchronized void plog(long sent, long recv, String net)
	{
		StringBuilder contents = new StringBuilder("");
		String pfile = AppConfig.MYDIR + "/plog";
		try
        {
            // A missing file leaves contents empty, and split then yields one element, so the trim
            // branch is skipped.
            BufferedReader input =	new BufferedReader(new FileReader(pfile));
            for(String line = null;(line = input.readLine()) != null;)
            {
                contents.append(line).append('\n');
            }
            input.close();
        }
        catch(Exception e)
        {
        }		
        		
		StringBuilder log = new StringBuilder("");
        String[] p = contents.toString().split("\n");
        if(50 < p.length)
        {
    		File dataFile = new File(pfile);
			dataFile.delete();

			for(int i = 1, size = p.length; i < size; i++)
        		log.append(p[i]).append('\n');
        }

        log.append(sent).append(',').append(recv).append(',').append(net).append('\n');
        
        try
        {	
        	File dataFile = new File(pfile);
            // Append mode suits both cases: after the delete the file is new and receives the
            // whole rebuilt text.
            FileOutputStream outStream = new FileOutputStream(dataFile, true);
            outStream.write(log.toString().getBytes());
            outStream.close();
        }
        catch (Exception e)
        {
        }
	}

	/**
	 * Formats each plog line as delay, sent time, received time and network. For example,
	 * 1000,1003,wifi gives delta 3. sent and recv are multiplied by 1000 before being passed to
	 * millstodatetime.
	 */
	private static String pushinfo()
	{		
		String pushes = "";
		try
        {
            StringBuilder contents = new StringBuilder(100000);
            BufferedReader input =	new BufferedReader(new FileReader(com.prisaza.voicemailplus.AppConfig.MYDIR + "/plog"));
            for(String line = null;(line = input.readLine()) != null;)
            {
                contents.append(line);
                contents.append('\n');
            }
            input.close();
            pushes = contents.toString(); 
        }
        catch(Exception e)
        {
        }		
        		
        String[] p = pushes.split("\n");
		StringBuilder log = new StringBuilder("");
        for(String str : p)
        {
        	// Empty lines and lines without a comma are skipped; a non-numeric field makes
        	// Long.valueOf throw out of this method.
        	if(null != str && 0 != str.length() && -1 != str.indexOf(','))
        	{
	        	String[] r = str.split(",");
	        	Long sent = Long.valueOf(r[0]);
	        	Long recv = Long.valueOf(r[1]);
	        	int delta = (int)(recv - sent);
	        	String con = "";
	        	// The network field is optional and defaults to an empty string.
	        	if(2 < r.length)
	        		con = r[2];
	        		
		            log.append(delta)
				        .append(' ')
				        .append(UtilGenie.millstodatetime(sent * 1000, false))
				        .append(' ')
				        .append(UtilGenie.millstodatetime(recv * 1000, false))
				        .append(' ')
				        .append(con)
				        .append("\r\n");
        	}
        } 
        
        return(new String(log));
	}
	
	
	/**
	 * Writes each named file into one zip archive under its base name, taken after the last slash.
	 * Any I/O failure is passed to trace, and the archive may then be incomplete.
	 */
	public static void zip(String[] _files, String zipFileName)
    {
		if(!AppConfig.ZLOG)
			return;
		
    final int BUFFER_SIZE = 8192; 

    try 
    { 
        BufferedInputStream origin = null; 
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName))); 
        try 
        { 
            byte[] data = new byte[BUFFER_SIZE]; 
 
            for(int i = 0; i < _files.length; i++) 
            { 
                FileInputStream fi = new FileInputStream(_files[i]); 
                origin = new BufferedInputStream(fi, BUFFER_SIZE); 
                try 
                { 
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1)); 
                    out.putNextEntry(entry); 
                    int count; 
 
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) 
                    { 
                        out.write(data, 0, count); 
                    } 
                } 
                finally
                { 
                    // Each input is closed in finally before the next one is opened.
                    origin.close(); 
                } 
            } 
        } 
        finally 
        { 
            out.close(); 
        } 
    } 
    catch(Exception e) 
    { 
    	Log.trace("FVM+", e);
    } 
    }
}
