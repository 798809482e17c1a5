/*
 * Queues message status changes (lock, unlock, delete, undelete, read, unread) as marker files in
 * a sync directory and later sends them to the server. update writes a file named
 * dnis_domainid.ACTION and removes the one for the opposite action, so a message never has both
 * queued. updatethread lists the directory and, for each action in turn, groups queued domain ids
 * by DNIS. It sends one request per group through dome, then deletes the marker files the reply
 * allows. The Updating flag keeps one pass at a time, and deleatedomaind drops every marker of a
 * message.
 */
package com.prisaza.voicemailplus;

import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class MessageStatusUpdater {
	/**
	 * Set under the class lock and cleared at the end of a pass; both entry points check it first.
	 */
	static volatile boolean Updating;
	
	/**
	 * With act 1, dnis 555 and domainid 42, this deletes "555_42.UNLCK" and writes "555_42.LOCK"
	 * holding the id. Ids containing TEST, and calls made before SYNCDIR is set, are ignored.
	 */
	public synchronized static void update(final String dnis,final String domainid,final int act){
		Log.d("MSU","U: "+dnis+"/"+domainid+"/"+act);
		if(domainid.contains("TEST"))return;
		if(null==FileVMStore.SYNCDIR)return;
		String actext=null, actra=null;
		switch(act){
		case 0:
			actext="UNLCK";
			actra="LOCK";
			break;
		case 1:
			actext="LOCK";
			actra="UNLCK";
			break;
		case 2:
			actext="DELETE";
			actra="UNDEL";
			break;
		case 3:
			actext="UNDEL";
			actra="DELETE";
		break;
		case 4:
			actext="READ";
			actra="UNRD";
		break;
		case 5:
			actext="UNRD";
			actra="READ";
		}
	
		File afile = new File(FileVMStore.SYNCDIR, dnis+ "_" +domainid+"."+actra);
		if (afile.exists()) {
			Log.d("MSU", "reset exists");
			afile.delete();
		}
		FileVMStore.writefileexplicit(FileVMStore.SYNCDIR, dnis + "_" + domainid + "." + actext, domainid);
	}
	/**
	 * A new thread is started only if no pass is flagged; updatethread checks the flag again.
	 */
	public static void startupdates(){
		if(!Updating){
			Thread updatethread=new Thread(null,
		            new Runnable() {
		          @Override
		          public void run() {
		        	  updatethread();
		          }
		        }, "updateThread");
			updatethread.start();
		}
	}
	/**
	 * Holds ids or text from the last failed reply; each dome call resets it.
	 */
	static String Badlist="";
	
	/**
	 * If a pass is running, this waits 500 ms and returns without sending, so callers never wait
	 * for queued changes to finish.
	 */
	public static void updatethread(){
		
			if(Updating){
				Log.d("MSU","Waiting... for update to finish");
				try { Thread.sleep(500); } catch (Exception e) { }
				return;
			}
			File TDIR=new File(FileVMStore.SYNCDIR);
			String matches[]=TDIR.list();
			if(null == matches || 0==matches.length)return;
			// The check is repeated under the lock because two threads can pass the first one
			// together.
			synchronized(MessageStatusUpdater.class){
				if(Updating)return;
				Updating=true;
			}
			int maxfiles=matches.length;
			Log.d("MSU","startupdate "+maxfiles);
			
			int k=0;List<String> dnis_list;
			 List<String> domainid_list;
			String dnis;
			String domainid;
			String act;
			String actext;
			for(int x=0; 6>x;x++){
				dnis_list=new ArrayList<String>();
				domainid_list=new ArrayList<String>();;
				actext="";
				act="";
				switch(x){
				case 0:
					actext="UNLCK";
					act="UNLOCK_V2";
					break;
				case 1:
					actext="LOCK";
					act="LOCK_V2";
					break;
				case 2:
					actext="DELETE";
					act="DELETE_V2";
					break;
				case 3:
					actext="UNDEL";
					act="UNDELETE_V2";
					break;
				case 4:
					act="MARK_AS_READ";
					actext="READ";
					break;
				case 5:
					act="MARK_AS_UNREAD";
					actext="UNRD";
					break;
				}
				for(k=0;k<maxfiles;k++){
					if(!matches[k].contains(actext))continue;
					int indx = matches[k].indexOf('_');
					// Names without an underscore are deleted and skipped.
					if(-1==indx){
						File LOCKFILE = new File(FileVMStore.SYNCDIR, matches[k]);
						LOCKFILE.delete();
						continue;
					}
					dnis=matches[k].substring(0, indx);
					// The DNIS is the text before the first '_' and the id runs to the first '.':
					// "555_42.LOCK" gives "555" and "42".
					domainid=matches[k].substring(indx+1, matches[k].indexOf('.'));
					boolean Dnisdup=false;
					// Ids for the same DNIS are joined, e.g. "42,43", so one request covers them.
					for(int m=0; m<dnis_list.size(); m++){
						if( dnis_list.get(m).equals(dnis)){
							domainid_list.set(m,domainid_list.get(m) + "," + domainid);
							Dnisdup=true;
							break;
						}
					}
					if(!Dnisdup){
						dnis_list.add(dnis);
						domainid_list.add(domainid);
					}
				}
				for(int y=0;y<dnis_list.size();y++){
					dnis=dnis_list.get(y);
					boolean result=dome(act,dnis,new String[] {"domainid",domainid_list.get(y)});
					Log.e("MSU","Update result "+result+'/'+Badlist);
					// On success, every sent id's file is removed. On failure, only the ids in
					// Badlist are removed, unless Badlist is "Invalid DNIS", which removes all
					// sent ids. An empty Badlist keeps the files for the next pass.
					String list =result?domainid_list.get(y):
						(!"Invalid DNIS".equals(Badlist))?
								Badlist:
								domainid_list.get(y);
					if(0 < list.length()){
						String sp[] = list.split(",");
						for(String x1: sp){
							File LOCKFILE=new File(FileVMStore.SYNCDIR, dnis + '_' + x1+'.'+actext);
							LOCKFILE.delete();
						}
					}	
				}
			}
			Updating=false;
	}
	
	/**
	 * Returns true only when the result is "OK". Every other path sets tries to 4, which the loop
	 * test post-increments to 5, so one request is made and 4 == tries fails, giving false.
	 */
	private static boolean dome(String action,String dnis,String [] p){
		Badlist="";
		String number = MessageService.DeviceNum;
			// For a UK or GB network, the configured phone number replaces the device number.
			if("uk".equals(AppConfig.NETISO) || "gb".equals(AppConfig.NETISO))
				number = AppConfig.PhoneNumber;
		
		try {
			String u="action,"+action+",mdnis,"+dnis+",device,"+number;
			int tries=0;
			while (3 > tries++) {
				MiddleComm mc= new MiddleComm();
				mc.NOSESSION=true;
				try {
					Document exmlDoc = mc.get(null,null,AppConfig.MFE,u,p);
					if (exmlDoc == null)
					{
						tries = 4;
						continue;
					}
					final NodeList Res = exmlDoc.getElementsByTagName("result");
					String r="";
					// The result text is overridden by a msg attribute; Badlist takes bad_info
					// when msg is FAILED, or info when it is ERROR.
					if (Res.getLength() > 0) {
						if (Res.item(0).getFirstChild() != null) {
							r = Res.item(0).getFirstChild().getNodeValue();
							Log.i("MSU", "del res=" + r);
						}
						final NamedNodeMap n = Res.item(0).getAttributes();
						if(n!=null){
							if(null!=n.getNamedItem("msg"))r=n.getNamedItem("msg").getNodeValue();
							if(null!=r){
								if(null!=n.getNamedItem("bad_info")){
									Log.i("MSU","msg:"+r+"/info:"+n.getNamedItem("bad_info").getNodeValue());
									if("FAILED".equals(r))Badlist=n.getNamedItem("bad_info").getNodeValue();
								}
								
							}
							if(null!=r && "ERROR".equals(r) && null!=n.getNamedItem("info")){
								Badlist=n.getNamedItem("info").getNodeValue();
							}
						}
					}
					if("OK".equals(r))return true;
					tries=4;
				} catch (final Exception ex) {
					Log.trace("MSU", ex);
					tries=4;
				}
			}
			if (4 == tries) { return true; }
		} catch (final Exception e) {
			Log.trace("MSU", e);
			}
		return false;
		}


	/**
	 * This removes every marker for the id, whatever the DNIS or action. Requiring a dot after the
	 * id makes "555_42.LOCK" match 42 but not "555_421.LOCK".
	 */
	public synchronized static void deleatedomaind(String domainid) {
		if(domainid.contains("TEST"))return ;
		File TDIR=new File(FileVMStore.SYNCDIR);
		String matches[]=TDIR.list();
		int k=0;
		if(null!=matches){
			for(k=0; k<matches.length;k++){
				int indx = matches[k].indexOf('_');
				if(-1!=indx && matches[k].startsWith(domainid+".", indx+1)){
					File LOCKFILE = new File(FileVMStore.SYNCDIR, matches[k]);
					LOCKFILE.delete();
				}
			}
		}
	}
}
