/*
 * Records app and device details into G's static fields, then on a new thread uploads any leftover
 * ".stacktrace" files from the app files directory and installs a DefaultExceptionHandler as the
 * default uncaught-exception handler if one is not already installed. The public register overload
 * first stores the optional URL, phone number and IMEI, then delegates to the private one.
 * submitStackTraces reads each trace file, posts it with sync and config details through
 * MiddleComm, and then deletes the trace files in a finally block. The static submitting flag
 * keeps upload passes from overlapping, and FILES_PATH must be set before any search for trace
 * files.
 */
package com.prisaza.voicemailplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * External Exception Handler.
 * 
 */
public final class ExceptionHandler {
  /**
   * Set while an upload pass runs, so a second register call neither starts another pass nor
   * reports traces as found; submitStackTraces clears it when it ends.
   */
  static boolean submitting = false;
  /**
   * Returns true only when trace files exist and no upload is running at call time. The upload
   * happens later on another thread, so true does not mean the traces were sent.
   */
  static private boolean register(final Context context) {
    // Get information about the Package
    PackageManager pm = context.getPackageManager();
    try {
    	
      // Get Version information for the application
      PackageInfo pi;
      // A failure in this block is logged and registration continues with whatever values G
      // already held.
      pi = pm.getPackageInfo(context.getPackageName(), 0);
      G.APP_VERSION = pi.versionName;
      G.APP_CODE = pi.versionCode;
      G.APP_PACKAGE = pi.packageName;
      // searchForStackTraces and submitStackTraces build their paths from this value.
      G.FILES_PATH = context.getFilesDir().getAbsolutePath();
      G.PHONE_MODEL = Build.MODEL;
      G.ANDROID_VERSION = Build.VERSION.RELEASE;
    } catch (Exception e) {
        Log.trace("REG",e);
		}
      
      boolean stackTracesFound = false;

      String[] st = searchForStackTraces();
      // This check runs before the worker thread starts, so the result reflects the files present
      // now.
      if (!submitting && st != null && st.length > 0) {
		  stackTracesFound = true;
      }
			  
      Thread tread = new Thread(){
		  @Override
		  public void run() {
			  Looper.prepare();
			  // Submit any stack traces left from earlier runs
				  if (!submitting) {
					  // Set before the upload so that a concurrent register call skips it.
					  submitting = true;
					  submitStackTraces();
				  }
				  
			  // Register the Exception handler
			  UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
			  // The instanceof check avoids wrapping this handler again on repeated register
			  // calls. The previous default handler is passed to the new handler's constructor.
			  if (! ( currentHandler instanceof DefaultExceptionHandler)) {
				  Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler,context.getApplicationContext()));
			  }
		  }
      };
      tread.start();
      return stackTracesFound;
  }


  /**
   * A null argument leaves the matching G field unchanged, so a later call can omit values set
   * earlier.
   */
  public static boolean register(final Context context, String url,String PhoneNumber, String imei) {
      if ( url != null ) {
    	  G.URL = url;
      }
      if ( PhoneNumber != null ) {
    	  G.PhoneNumber =new String(PhoneNumber);
      }
      if ( imei != null ) {
    	  G.IMEI = imei;
      }
      return register(context);
  }
  

  private static String[] searchForStackTraces() {
      // mkdir creates only the last directory level and returns false if the directory already
      // exists.
      File dir = new File( G.FILES_PATH + "/");
      // Try to create the files folder if it doesn't exist
      dir.mkdir();
      // Filter for ".stacktrace" files
      FilenameFilter filter = new FilenameFilter() {
              public boolean accept(File dir, String name) {
                      return name.endsWith(".stacktrace");
              }
      };
      // File.list returns null when the path is not a readable directory; the callers check for
      // that case.
      return dir.list(filter);
  }

  
  static void submitStackTraces() {
      try {
              String[] list = searchForStackTraces();
              if(list != null && list.length > 0)
              {
                      for(String nextTrace : list) {
                              String sep = System.getProperty("line.separator");
                              
                              
                              String filePath = G.FILES_PATH + '/' + nextTrace;
                              // The version is the text before the first dash, so
                              // "1.4.2-123.stacktrace" gives "1.4.2". A name without a dash yields
                              // the whole file name.
                              String version = nextTrace.split("-")[0];
                              
                              // Extract the version from the filename
                              StringBuilder contents = new StringBuilder(300000);
                              BufferedReader input = new BufferedReader(new FileReader(filePath));
                              String androidVersion = null;
                              String phoneModel = null;
                              // The first line becomes the Android version and the second the
                              // phone model. Every later line goes into the trace body with the
                              // platform line separator.
                              while (true) {
                                      String line = input.readLine();
                                      if (line == null) break;
                                      else if ( androidVersion == null ) {
                                    	  androidVersion = line;
                                      }
                                      else if ( phoneModel == null ) {
                                    	  phoneModel = line;
                                      }
                                      else {
                                    	  contents.append(line);
                                    	  contents.append(sep);
                                      }
                              };
                              input.close();
                              String stacktrace = contents.toString();
                              String lastsync="";
	                		  long last = FileVMStore.getLongOption(".SyncTime");
	                		  String mbinfo = FileVMStore.getStringOption(".SyncInfo"); 
	                		  // Sync details are sent only when a positive sync time is stored;
	                		  // otherwise the mbinfo value is an empty string.
	                		  if ( 0 < last ) {
	                			  lastsync = UtilGenie.millstodatetime(last, false) + '\n' + mbinfo;
	                		  }
	                		  MiddleComm con = new MiddleComm();
	                		  con.NOLOG = true;
	                		  con.NOSESSION = true;
	                		  con.NOPHP = true;
	                		  // A flat list of alternating names and values, which makeparms
	                		  // receives as an array.
	                		  List<String> parmlist = new ArrayList<String>();
	                	    	parmlist.add("package_name");		parmlist.add(G.APP_PACKAGE);
	                	    	parmlist.add("package_version");	parmlist.add(version);
	                	    	parmlist.add("phone_number");		parmlist.add(G.PhoneNumber);
	                	    	parmlist.add("imei");				parmlist.add(G.IMEI);
	                	    	parmlist.add("phone_model");		parmlist.add(phoneModel);
	                	    	parmlist.add("android_version");	parmlist.add(androidVersion);
	                	    	parmlist.add("stacktrace");			parmlist.add(stacktrace);
	                	    	parmlist.add("toptext");			parmlist.add(AppConfig.LastTopText);
	                	    	parmlist.add("mbinfo");				parmlist.add(lastsync);
	                	    	parmlist.add("mccmnc");				parmlist.add(AppConfig.MCCMNC);
	                	    	parmlist.add("toptext");			parmlist.add(AppConfig.LastTopText);
	                	    	parmlist.add("laststatus");			parmlist.add(Log.commonreportdata(false));
		                	    
		                	    con.httpRequest("POST",AppConfig.Server.isEmpty() ? G.URL : AppConfig.Protocol + "://" + AppConfig.URL + "/php/android_exception.php", 
                        			con.makeparms("", parmlist.toArray(new String[parmlist.size()])));
                      }
              }
      } catch (Exception e) {
	    	  // Any failure, including a failed read of one file, ends the loop. The finally block
	    	  // still runs.
	    	  Log.trace("EXH",e);
      } finally {
              try {
            	  
                      // Lists the directory again and deletes every .stacktrace file, whether or
                      // not its upload succeeded. A null listing throws here and is caught and
                      // logged below.
                      String[] list = searchForStackTraces();
                      for(String nextTrace : list) {
                              String filePath = G.FILES_PATH + '/' + nextTrace;
                              File file = new File(filePath);
                              file.delete();
                              submitting = false;


                      }
              } catch (Exception e) {
            	    Log.trace("EXH",e);
              }
      }
      // Cleared on every exit path, so a later register call can upload again.
      submitting = false;
  }
}
