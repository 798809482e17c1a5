/*
 * Shows one stored message on a full-screen page and plays its audio, or hands video and fax
 * messages to other screens and closes. onCreate reads the message from the intent extras and
 * either shows the password dialog or calls startLargePlayer, which lays out the views; onResume
 * then calls largePlayerResume, which starts a VMP_AudioPlayer thread or asks for a download whose
 * outcome comes back through downloadResult. The playback thread applies audio routing through
 * setAudio and polls MediaPlayer to move the seek bar and clock, while the proximity listener
 * switches between earpiece and speaker and pauses or resumes. onPause and onStop cancel the
 * thread, unregister the receivers and sensor, and save the volume and output choice, and
 * restoreOriginalAudio puts back what setAudio changed. Flags such as Paused, Resumed, PWOK and
 * WaitForDL carry state from one lifecycle callback to the next.
 */
package com.prisaza.voicemailplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.util.NetInfo;
import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.AccountEntry;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.BlueToothControl;
import com.prisaza.voicemailplus.CalPre4;
import com.prisaza.voicemailplus.Log;
import com.prisaza.voicemailplus.MessageService;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailAppService;
import com.prisaza.voicemailplus.and.R;
import com.prisaza.voicemailplus.and.VoicemailPlus;
import com.prisaza.voicemailplus.contacts.ContactGenie;
import com.prisaza.voicemailplus.contacts.ContactGenieCommon;
import com.prisaza.voicemailplus.contacts.EmailUtil;
import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.settings.AccountPrefs;
import com.prisaza.voicemailplus.sms.SmsIntentReceiver;
import com.prisaza.voicemailplus.uimenus.PopItem;
import com.prisaza.voicemailplus.uimenus.PopMenu;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.ArrayList;

public final class LargePlayer extends Activity implements SeekBar.OnSeekBarChangeListener, VoicemailAppService {
  /**
   * Set true at the end of pauseVM and false by onPause in multi-window mode; onStop calls pauseVM
   * only while it is false, and onResume re-registers the headset receiver only while it is true.
   */
  volatile boolean Paused;
  /**
   * Current playback thread, or null when none exists; it is replaced by a new instance each time
   * playback restarts, so callers test both null and isAlive before using it.
   */
  VMP_AudioPlayer AudioThd;
  PowerManager.WakeLock wakeLock;
  Voicemail vm;

  ImageButton actionButton, btnPlay, btnPrev, btnNext, btnOutput;
  SeekBar seekBar;
  TextView player_contact_info1, player_call_info1;
  TextView player_contact_info, player_call_info, curTimePos, durTime;
  TextView vtt_text;
  QuickContactBadge QCB;

  /**
   * Password dialog created in onCreate when a password option is stored and PWOK is false;
   * pauseVM dismisses it and clears the field.
   */
  EnterAppPW eap;
  /**
   * PWOK is true once the password is accepted or not needed and gates largePlayerResume;
   * WaitForDL is true while an audio or fax download is pending and stops the thread from
   * starting; WaitForVTT marks a pending text fetch; ClearPW, set by a failed download, stops
   * pauseVM copying PWOK into AppConfig.BYPASSPWOK; IsWidget comes from the "widget" extra and
   * makes the screen close on pause.
   */
  boolean PWOK, WaitForDL, ClearPW, WaitForVTT, IsWidget;
  Bitmap pic;
  
  /**
   * Set by onResume and cleared by pauseVM, so a second onResume in multi-window mode, with no
   * pause in between, returns early without redoing setup.
   */
  volatile boolean Resumed;
  /**
   * Headset follows the plug broadcast in hReceiver; Wear comes from the "wear" extra. Either one
   * makes the player thread start playing by itself.
   */
  boolean Headset, Wear;
  /**
   * Set by dimscreen; while true, dispatchTouchEvent swallows every touch so a cheek against the
   * dimmed screen presses nothing.
   */
  boolean disableTouch;

  /**
   * Length of the audio in milliseconds, written by the player thread from MediaPlayer; it sets
   * the seek bar maximum and the limit for forward seeking.
   */
  int Duration;
  /**
   * Last playback position in milliseconds, written by the player thread and read by the runnables
   * it posts to the UI thread.
   */
  int mProgressStatus;
  /**
   * Whole seconds last shown in curTimePos, so the clock text changes at most once per second
   * while the bar moves every poll.
   */
  int lastsec;
  ProgressDialog MyProgressDialog;
  PopMenu PopupMenu;
  /**
   * Lets the transcription link open a screen only on its first tap during this activity's life.
   */
  boolean ivebeenclicked;

  /**
   * The activity itself, used as the Context for dialogs built inside runnables where "this" is
   * the runnable.
   */
  final LargePlayer App = this;
  ContactGenie ContactList;
  /**
   * Email addresses of the sender's contact, filled by contactEmails when the options menu is
   * built and consumed by DoContactEmail.
   */
  ArrayList<ContactGenieCommon.ContactItem> Clist;
  /**
   * Checked state for each entry of Clist in the address picker, indexed the same way as Clist.
   */
  boolean[] Sel;
  /**
   * Message id from the "id" extra; the audio file is looked up as this id plus ".fvvm".
   */
  String Domainid = "";
  /**
   * -1 while setAudio has not changed the audio setup, 1 after it has; restoreOriginalAudio undoes
   * the changes only when it is not -1 and then sets it back to -1.
   */
  int restoreAudio = -1;

  /**
   * Any of these buttons first pauses audio that is playing and flips the icons, so calling,
   * texting, recording or opening the menu does not happen over the message.
   */
  private View.OnClickListener viewclick = new View.OnClickListener() {
    public void onClick(View view) {  
      if (AudioThd != null) {
        if (AudioThd.isAlive() && AudioThd.playing()) {
          AudioThd.play_pause();
          pauseImagesUpdate();
        }
      }

      try {
        switch (view.getId()) {
          case R.id.lpopupcall:		 routeCall(vm.ANIFormatted, vm.DNIS, vm.OCN);			break;
          case R.id.lpopupsms:		 smsreplywrapper(vm);				   			break;
          case R.id.lpopupvim:		 VimRecord(vm.getANI(false), vm.CNAM, ""+vm.ContactID); 				break;
          case R.id.lpopup_actions:		vmOptionsMenu(view);													break;
          // Closing here leads to onStop, which cancels the thread and restores the audio setup.
          case R.id.lhide_popup_button:  finish();
            break;
        }
      } catch (Exception e) {Log.trace("LARGEP", e);}
    }
  };

  private View.OnLongClickListener viewlongclick = new View.OnLongClickListener() {
    // A long press on play offers to download the audio again; on any other button it names the
    // button in a toast. Returning true consumes the press so the normal click does not fire too.
    public boolean onLongClick(View view) {
      if (R.id.lbtn_play == view.getId())
        downloadquestion(view);
      else
        iconhelp(view.getId());
      return true;
    }
  };

  private View.OnClickListener popup_Play = new View.OnClickListener() {
    public void onClick(View v) {
      playpausetoggle();
    }
  };

  private View.OnClickListener popup_Prev = new View.OnClickListener() {
    public void onClick(View v) {
      playSeekBack();
    }
  };

  private View.OnClickListener popup_Next = new View.OnClickListener() {
    // The Next button does two jobs: while audio plays it skips five seconds ahead, and otherwise
    // it deletes an unlocked message and closes, or shows a toast when Locked is not 0.
    // pauseImagesUpdate shows a trash or lock icon to match.
    public void onClick(View v) {
      if (AudioThd != null && AudioThd.playing()) {
        playSeekForward();
      } else {
        // delete unlocked or beep if locked.
        if (vm.Locked == 0) {
          // The thread is stopped before the message is deleted so playback does not go on over a
          // message that is being removed.
          if (AudioThd != null && AudioThd.isAlive())
            AudioThd.cancel(); 
          vm.delete();
          finish();
        } else
          setStatusSafe(getString(R.string.nounlockdelete));
      }
    }
  };

  private View.OnClickListener popup_Output = new View.OnClickListener() {
    public void onClick(View v) {
      toggleAudio(0);
    }
  };  

  /**
   * explicitdest 1 forces the earpiece, 2 the speaker and 0 toggles; the result is stored in
   * AppConfig.OutputSelected, which setAudio applies next time and pauseVM saves. With Bluetooth
   * or a wired headset in use nothing changes and a toast is shown instead.
   */
  void toggleAudio(int explicitdest) {
    if (!VoicemailPlus.UseBT && !Headset) {
      AudioManager nm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      if (0 != explicitdest) {
        if (1 == explicitdest) {
          nm.setSpeakerphoneOn(false);
          AppConfig.OutputSelected = 1;
        } else {
          nm.setSpeakerphoneOn(true);
          AppConfig.OutputSelected = 2;
        }
      } else {
        // When proximity routing is available and enabled, taps cycle through three states: with
        // AutoRoute on, a tap only turns it off; the next tap moves the speaker to the earpiece;
        // the next turns the speaker on and AutoRoute back on.
        boolean speaker = nm.isSpeakerphoneOn();
        // allow disable/enable of proximity by toggling output here.
        if (AppConfig.ProxAvail && AppConfig.AutoRoute && AppConfig.AutoRouteEnabled) {
          AppConfig.AutoRoute = false;
        } else if (speaker) {
          nm.setSpeakerphoneOn(false);
          AppConfig.OutputSelected = 1;
        } else {
          if (AppConfig.ProxAvail && !AppConfig.AutoRoute && AppConfig.AutoRouteEnabled)
            AppConfig.AutoRoute = true;
          nm.setSpeakerphoneOn(true);
          AppConfig.OutputSelected = 2;
        }
      }
      // The icon update is posted with runOnUiThread so this method can be called from any thread.
      runOnUiThread(new Runnable() { public void run() {VoicemailPlus.setOutputIcon(btnOutput); }});
    } else
      setStatus(getString(R.string.altoutput), Toast.LENGTH_LONG);
  }

  // Proximity sensor for Auto Audio Routing
  private final SensorEventListener proximitySensorEventListener = new SensorEventListener() {
    public void onAccuracyChanged(Sensor sensor, int accuracy) {/* do nothing */}
    // Near readings route to the earpiece, resume paused playback, dim the screen and block touch;
    // far readings pause, restore brightness and return to the speaker. Nothing happens unless
    // AutoRoute and AutoRouteEnabled are set, no Bluetooth or headset is in use and the options
    // menu is not showing.
    public void onSensorChanged(SensorEvent event) {
      if (Sensor.TYPE_PROXIMITY == event.sensor.getType() && AppConfig.AutoRouteEnabled)
        if (AppConfig.AutoRoute && !VoicemailPlus.UseBT && !Headset && (PopupMenu == null || !PopupMenu.isVisible())) {
          try {
            Log.d("LARGEP", "Prox val?"+event.values[0]);
            // A reading below the sensor's maximum range counts as near; a reading equal to it
            // counts as far.
            if (event.values[0] < AppConfig.proximitySensor.getMaximumRange()) {
              Log.d("LARGEP", "Prox start?");
              toggleAudio(1);
              if (AudioThd != null && AudioThd.isAlive() && !AudioThd.playing()) {
                AudioThd.play_continue();
                runOnUiThread(new Runnable() {  
                  public void run() {
                    playImagesUpdate();
                    dimscreen(true);
                  }
                });
              }
            } else {
              Log.d("LARGEP", "Prox stop?");
              if (AudioThd != null && AudioThd.isAlive() && AudioThd.playing()) {
                AudioThd.play_pause();
                runOnUiThread(new Runnable() {  
                  public void run() {
                    pauseImagesUpdate();
                    dimscreen(false);
                  }
                });
              }
              // The switch to the speaker comes only after the pause and a 400 ms wait on this
              // thread.
              try {Thread.sleep(400);} catch (Exception e) {/* nothing needed */}
              toggleAudio(2);
            }
          } catch (Exception e) {Log.trace("LARGEP", e);}
        }
    }      
  };
  
  // headset change listener
  private final BroadcastReceiver hReceiver = new BroadcastReceiver() {     
    // The plug broadcast's "state" extra is 0 when unplugged and 1 when plugged; other values, or
    // no extra, leave Headset as it was.
    @Override     
    public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra("state")) {
        if (0 == intent.getIntExtra("state", 0))
          Headset = false;
        else if (1 == intent.getIntExtra("state", 0))
          Headset = true;
      } 
    } 
  };

  /**
   * Does its work only when restoreAudio is -1, so each routing session records the original
   * settings once. With no A2DP, no call and no headset it sets restoreAudio to 1, chooses
   * Bluetooth use, saves the speaker state (2 on, 1 off) and voice-call volume, and then applies
   * AppConfig.Volume and OutputSelected; otherwise it just copies the A2DP state into UseBT and
   * restoreAudio stays -1.
   */
  void setAudio() {
    if (-1 == restoreAudio) {
      Log.d("LARGEP", "SetAudio");
      
      // setAudio runs on the player thread, so the icon change is posted to the UI thread.
      runOnUiThread(new Runnable() {  
        public void run() {
          VoicemailPlus.setOutputIcon(btnOutput);
        }
      }); 

      AudioManager nm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      
      if (!nm.isBluetoothA2dpOn() && AudioManager.MODE_IN_CALL != nm.getMode() && !Headset) {
        restoreAudio = 1;
        
        VoicemailPlus.UseBT = false;
        // Bluetooth headset routing is considered only when OsPostHoney is set and Disablebt is
        // not.
        if (AppConfig.OsPostHoney) {
          if (!AppConfig.Disablebt)
            VoicemailPlus.UseBT = BlueToothControl.headset; // detect headset
        }
        Log.d("LARGEP", "Use bt = "+VoicemailPlus.UseBT);
        if (VoicemailPlus.UseBT)
          BlueToothControl.btControl(nm, true);
            
        if (nm.isSpeakerphoneOn()) {
          VoicemailPlus.OriginalOutput = 2;
          Log.d("LARGEP", "SPEAKER ON");
        } else {
          VoicemailPlus.OriginalOutput = 1;
          Log.d("LARGEP", "SPEAKER OFF");
        }
        VoicemailPlus.SavedVolume = nm.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            
        // OutputSelected of -1 means no output was ever chosen, so volume and speaker are left
        // alone.
        if (!Headset && -1 != AppConfig.OutputSelected && !VoicemailPlus.UseBT) {
          // A saved volume of 0 is raised to 2 before being applied, so a muted setting still
          // gives sound; a saved 5 is applied as 5.
          if (1 > AppConfig.Volume) // raise a muted volume
            AppConfig.Volume = 2;
          nm.setStreamVolume(AudioManager.STREAM_VOICE_CALL, AppConfig.Volume, 0);
          if (2 == AppConfig.OutputSelected) {
            nm.setSpeakerphoneOn(true);
            Log.i("LARGEP", "Routing.... SPEAKER");
          } else {
            nm.setSpeakerphoneOn(false);
            Log.i("LARGEP", "Routing.... EARPIECE");
          }
        }
      } else {
        VoicemailPlus.UseBT = nm.isBluetoothA2dpOn();
        Log.d("LARGEP", "BT /wired or ON call, no change "+VoicemailPlus.UseBT);
      }
    }
  }

  // undo Audio changes made here
  void restoreOriginalAudio() {
    Log.d("LARGEP", "RestoreAudio "+restoreAudio);
    // When Bluetooth was used, only the Bluetooth route is undone, and only if A2DP is not on. The
    // volume, the speaker state and the mode are restored only on the other branch, and only if
    // setAudio recorded them, which means restoreAudio is not -1. This stops a second call from
    // overwriting them with stale values.
    if (AppConfig.OsPostHoney && VoicemailPlus.UseBT) {
      AudioManager nm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      if (!nm.isBluetoothA2dpOn())
    	  BlueToothControl.btControl(nm, false);
      VoicemailPlus.UseBT = false;
    } else if (-1 != restoreAudio) {
      AudioManager nm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      nm.setStreamVolume(AudioManager.STREAM_VOICE_CALL, VoicemailPlus.SavedVolume, 0);
      if (!Headset  && -1 != VoicemailPlus.OriginalOutput) {
        if (2 == VoicemailPlus.OriginalOutput)
          nm.setSpeakerphoneOn(true);
        else
          nm.setSpeakerphoneOn(false);
      }
      nm.setMode(AudioManager.MODE_NORMAL);
    }
    VoicemailPlus.OriginalOutput = -1;
    restoreAudio = -1;
  }

  /**
   * -1 closes the screen; 1 sets PWOK and runs startLargePlayer and then largePlayerResume, the
   * two steps onCreate and onResume hold back while the password is unchecked. Any other value
   * does nothing.
   */
  public void passwordResult(final int result) {
	  if (-1 == result)
      finish();
    if (1 == result) {
      PWOK = true;
      startLargePlayer();
      largePlayerResume();
    }
  }
  
  private void markRead() {
    // Only messages with IsNew not 0 are touched; setPlayed runs on a new thread, and the REFRESH
    // broadcast to SmsIntentReceiver follows it.
    if (0 != vm.IsNew) {
      // local thread is good enough for this.
      Thread svcthd = new Thread(new Runnable() {
        public void run() {
          Looper.prepare();
          vm.setPlayed();
          Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
          intent.setAction("REFRESH");
          sendBroadcast(intent);
        }
      });
      svcthd.start();
    }
  }
  
  void startLargePlayer() {
	  Log.d("LARGEP","start large player");
	  // Chooses the screen by message: MsgType 5 or a DomainID containing "VIDEO" goes to the
	  // video screen, MsgType 2 with a stored PDF goes to a PDF viewer, and everything else gets
	  // this page's layout.
	  if (null != vm) {
		  // Video messages are handed to the video activity, which is given the stored .fvvm path.
		  // This activity then closes. One not on the phone yet downloads first, and
		  // downloadResult comes back here.
		  if (5 == vm.MsgType || vm.DomainID.contains("VIDEO")) {
        // With no local file a download starts and the method returns; downloadResult later calls
        // startLargePlayer again, and this time the file is found.
        if (!FileVMStore.checkAudioFile(vm.DomainID)) {
          WaitForDL = true;
          displayProgressCircle(getString(R.string.downloading), 0);
          vm.linkAudio(false, false, true);
          return;
        }
        // pass the video file path to the Video Player
        AppConfig.video = FileVMStore.DATAFILE_DIR + "/" + vm.DomainID + ".fvvm";
        Intent fintent = new Intent(getApplicationContext(), Video.class);
        startActivity(fintent);
        markRead();
        finish();
		  } else if (2 == vm.MsgType && FileVMStore.faxFileExists(vm)) {
			  	String file = FileVMStore.DATAFILE_DIR+"/" + vm.DomainID + ".pdf";
		      	// With internal storage the PDF is copied to a public file named after ANI so an
		      	// outside viewer can open it; a null result means the copy failed and the screen
		      	// closes.
		      	if (AppConfig.UseInternal) {
		      		file = FileVMStore.createExternalStoragePublicFile(file, vm.ANI+".pdf");
		      		if (null == file) {
		      			setStatusSafe("Error copying PDF to Public folder");
		      			finish();
		      			return;
		      		}
		      	} 
		      	Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		      	pdfIntent.setDataAndType(Uri.parse("file://" + file), "application/pdf");
		      	try {
		      		startActivity(pdfIntent);
		      	} catch (Exception e) {
		      		Log.trace("LARGEP", e);
		      		setStatusSafe(getString(R.string.noviewer));
		      		finish();
		      		return;
		      	}
      			markRead();
      			finish();
      		} else {
			  // Voice, SMS and missed-call messages use this layout; initPlayer must run before
			  // the fields below it are set.
			  setContentView(R.layout.largeplayer2);
			  initPlayer();
			  // contact name
			  player_contact_info.setText(getString(R.string.from)+" " + vm.CNAM);
			  player_contact_info1.setText(vm.ANIFormatted);
			      
			  // display Who it was sent to
			  String name = FileVMStore.accountForVM(vm);
			  // The account name is replaced by the called number when the message has no account
			  // (-1) or ShowActName is off.
			  if (-1 == vm.Account || !AppConfig.ShowActName)
				 name = vm.CalledNumFormatted; 
			  player_call_info.setText(getString(R.string.to) + name);
			 
			  // date & time
			  player_call_info1.setText(vm.DS+" @ "+vm.TS);
			  setbadge(pic, vm.ANI);
			      
			  // dur
			  if (1 != vm.MsgType && 3 != vm.MsgType) {
			  	  // For MsgType 1 and 3, initPlayer leaves curTimePos null, so the clock is only
			  	  // set for other types.
			  	  curTimePos.setText("00:00");
			      durTime.setText(vm.Duration);
			  }

			  // sms shows its label with the duration
			  if (3 == vm.MsgType)
				  durTime.setText(getString(R.string.sms) + "  " + vm.Duration);

			  // test to see if a transcription stream flag is set, and put text into VTT
			  if (0 == vm.VTTFlag && 3 != vm.MsgType) {
			      // For a message with no transcription, other than an SMS, the transcription
			      // string is shown with "HERE" turned into a link, but only when HASVTT and
			      // OptionOff are both 0.
			      if (0 == AppConfig.HASVTT && 0 == AppConfig.OptionOff) { 
			        try {
			          String text = getString(R.string.transcription);
			          Spannable content = new SpannableString(text);
			          int here = text.indexOf("HERE");
			          final AccountEntry ainfo = FileVMStore.findaccount(vm.DNIS, vm.OCN);
			          // The link runs from one character before "HERE" to one after it; with
			          // "HERE" at index 10 it covers 9 to 15. Requiring here > 0 rules out both
			          // "not found" (-1) and index 0, where the start would be -1.
			          if (here > 0 && here < text.length()) {
			            content.setSpan(new ClickableSpan() {
			              public void onClick(View widget) {
			                Log.e("LARGEP", "CLICK!"+ivebeenclicked);
			                if (!ivebeenclicked) {
			                  ivebeenclicked = true;
			                  // With a matching account the link opens AccountPrefs filled with
			                  // that account's details; without one it opens a web page in the
			                  // browser.
			                  if (null != ainfo) {
			                    Intent subIntent = new Intent(getApplicationContext(), AccountPrefs.class);
			                    subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			                    subIntent.putExtra("name", ainfo.accountname);
			                    subIntent.putExtra("phone", ainfo.accountnumber);
			                    subIntent.putExtra("pw", ainfo.password);
			                    subIntent.putExtra("type", ainfo.cosname);
			                    subIntent.putExtra("id", ainfo.id);
			                    subIntent.putExtra("cos", ainfo.cos);
			                    subIntent.putExtra("login", 54);
			                    startActivity(subIntent);
			                  } else
			                	  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://members.example/index.php")));
			                }
			              }
			            }, here-1, here+5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			          }
			          // LinkMovementMethod is what lets a ClickableSpan inside a TextView receive
			          // taps.
			          vtt_text.setMovementMethod(LinkMovementMethod.getInstance());
			          vtt_text.setText(content);
			        } catch (Exception e) {Log.trace("LARGEP", e);}
			      }
			  } else {
			      // When a transcription exists, or for an SMS, the stored VTT text is shown and,
			      // on newer systems, can be selected.
			      if (null != vtt_text) {
			        vtt_text.setText(vm.VTT);
			        if (AppConfig.OsPostHoney)
			          vtt_text.setTextIsSelectable(true);
			      }
			  } 
		   	  // specific case for missed calls where we don't have play info
			  if (1 == vm.MsgType)
		          vtt_text.setText(R.string.missedverbose);

			  // The message is marked read only on this branch; the video and fax branches call
			  // markRead on their own before closing.
			  markRead();
		  }
	  }
  }
  
  void largePlayerResume() {
    // A message handed to another screen (video, fax viewer) has closed the player.
    if (isFinishing())
      return;
    // An old thread is cancelled before a new one is made, so two players never run at once.
    if (AudioThd != null && AudioThd.isAlive())
      AudioThd.cancel();

    // Nothing is played for missed calls (1) or SMS (3).
    if (1 != vm.MsgType && 3 != vm.MsgType) {
      
      // A fax with no PDF is downloaded; downloadResult then calls startLargePlayer, which opens
      // the viewer.
      if (2 == vm.MsgType && !FileVMStore.faxFileExists(vm)) {
        WaitForDL = true;
        displayProgressCircle(getString(R.string.downloading), 0);
        vm.linkAudio(false, true, true);
      } else {   // do we have file?
        if (3 != vm.MsgType && 4 != vm.MsgType &&
        	0 != vm.MsgType || null != getAudioFile(vm.DomainID)) {  
            // A message flagged as having a transcription, or an SMS, with empty VTT text starts a
            // text fetch; downloadResult clears WaitForVTT when told -9, and the audio still
            // starts without waiting.
            if (0 < vm.VTTFlag || 3 == vm.MsgType) {
                if (null == vm.VTT || 0 == vm.VTT.length()) {
                  WaitForVTT = true;
                  displayProgressCircle(getString(R.string.downloading), 0);
                  vm.showText(false, false);
                }
            } 
            if (!WaitForDL) {
              // The thread starts paused unless Bluetooth, a headset or Wear is in use. If the
              // file is missing, construction fails inside the constructor's try, CancelPlayback
              // is set and the thread only tears down.
              AudioThd = new VMP_AudioPlayer(getAudioFile(Domainid));
              AudioThd.start();
            }
        } else {
          // No audio file on the phone: download it and let downloadResult run start and resume
          // again.
          WaitForDL = true;
          displayProgressCircle(getString(R.string.downloading), 0);
          vm.linkAudio(false, false, true);
        } 
      }
    }
  }  

  /** Called when the activity is first created. */
  public  void onCreate(Bundle savedState) {
    // The window flags let the page turn the screen on, appear over the lock screen and keep the
    // screen lit. Without extras, or when "filename" matches no stored message, the activity
    // closes.
    super.onCreate(savedState);
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    					 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
    				     WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
    				     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
    				     WindowManager.LayoutParams.FLAG_FULLSCREEN );
    
    Bundle e = getIntent().getExtras();
    if (null != e) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    	  
      // mark wearable
      Wear = e.getBoolean("wear", false);

      // parameters are domainid, sender name and file name
      Domainid = e.getString("id");
      String fromname = e.getString("fromname");
      vm = FileVMStore.getVoicemailByFile(this, e.getString("filename"));
      AppConfig.SelectedDomainid = Domainid;
        
        
      if (null == vm)
    	  finish(); 
      else {
        // The headset receiver is not registered for faxes, which have no audio.
        if (2 != vm.MsgType)
          headsetlisten();
        ContactList = new ContactGenie(getContentResolver(), false);
        // A non-empty "fromname" extra replaces the caller name stored with the message.
        if (null != fromname && fromname.length() > 0)
        	vm.CNAM = fromname;
        
        // Only widget launches must pass the password check; other launches count as already
        // cleared. Widget launches also cancel this message's notifications.
        IsWidget = e.getBoolean("widget");
        if (!IsWidget)
          PWOK = true;
        else
          try {cancelNotifications();} catch (Exception e1) {}
        vm.makeDTS();
        vm.ContactID = e.getLong("contactid");
      
        pic = null;
        if (0 < vm.ContactID)
          pic = findContactPic(vm.ContactID);
          
        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        lp.flags |=  WindowManager.LayoutParams.FLAG_FULLSCREEN; 
        getWindow().setAttributes(lp);
        
        // A non-empty ".Reg" option means a password is set; the dialog then decides through
        // passwordResult. Otherwise the player starts now and onResume, which follows onCreate,
        // sees PWOK and resumes playback.
        String pw = FileVMStore.getStringOption(".Reg");
        if (pw != null && pw.length() > 0 && !PWOK) {
          eap = new EnterAppPW(this);
          eap.getPasswordDialog();
        } else {
          startLargePlayer();
          PWOK = true;
        }
      }
    } else
      finish();
  }
  
  // if we pause player, stop audio
  @Override
  public void onStop() {
	// pauseVM runs here only if onPause skipped it, as it does in multi-window mode, so the thread
	// and receivers are always released before the screen is gone.
	super.onStop();
	Log.e("LARGEP", "Onstop:"+isFinishing()+" / "+Paused);
    if (!Paused)
    	pauseVM(); 
    restoreOriginalAudio();
    // Widget launches send REFRESH to SmsIntentReceiver so read state changed here is picked up
    // elsewhere.
    if (IsWidget) {
      Intent intent = new Intent(getApplicationContext(), SmsIntentReceiver.class);
      intent.setAction("REFRESH");
      sendBroadcast(intent);
    }    
    // close the player.
    if (null != AudioThd) {
      if (AudioThd.isAlive())
        AudioThd.cancel();
      AudioThd = null;
    }
    // The contact observer is released here and ContactList nulled; onResume builds a new one.
    if (null != ContactList) {
      ContactList.releaseObserver();
      ContactList = null;
    }
  }
  
  public void onPause() {
    Log.d("LARGEP", "onpause");
    super.onPause();
    
    // In multi-window mode the screen stays visible, so audio keeps playing and Paused stays false
    // until onStop.
    boolean mw = false;
	if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT)
		mw = isInMultiWindowMode();
    
    if (!mw)
      pauseVM();
    else
      Paused = false;
  }
  
  /**
   * Stops everything started for playback: dismisses the password dialog, restores brightness and
   * touch, unregisters the headset receiver, message callbacks and proximity listener, cancels the
   * thread, and saves the volume, output choice and settings.
   */
  void pauseVM() {
	  if (wakeLock != null)
		  wakeLock.release();

	  if (null != eap) {
		  eap.dismiss();
		  eap = null;
	  }

	  dimscreen(false);
	  // ClearPW is set by a failed download, so the password state is not carried over after such
	  // a failure.
	  if (!ClearPW)
		  AppConfig.BYPASSPWOK = PWOK;
	  this.setRequestedOrientation(2);

	  try {
		  // Unregistering a receiver that was never registered, as for a fax, throws, so the error
		  // is ignored.
		  unregisterReceiver(hReceiver);
	  } catch (Exception e) {/* nothing important. shutting down anyway */}
      MessageService.unregisterApp();
      
	  // shut thread down. 
	  if (null != AudioThd) {
		  if (AudioThd.isAlive())
			  AudioThd.cancel();
		  AudioThd = null;
	  }

	  // proximity sensor unregister
	  try {
		  if (AppConfig.proximitySensor != null) {
			  SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			  sensorManager.unregisterListener(proximitySensorEventListener);
			  AppConfig.proximitySensor = null;
		  }
	  } catch (Exception e) {
		  Log.d("LARGEP", "sensor unreg error");
	  }

      Log.d("LARGEP", "WP:"+IsWidget+"/"+PWOK+"/"+isFinishing());
      FileVMStore.setOption(".Volume", AppConfig.Volume);
      FileVMStore.setOption(".Output", AppConfig.OutputSelected);
      AppSettings.saveprefs(this);
      
      // A widget launch closes once paused instead of staying in the back stack.
      if (IsWidget)
    	  finish();
      Paused = true;
      Resumed = false;
  }
  
  public void onResume() {
	super.onResume();
	Log.d("LARGEP", "On resume");
	
	// A repeat onResume in multi-window mode, with no pause in between, returns at once so
	// playback is not restarted.
	if (Resumed) {
		boolean mw = false;
		if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT)
			mw = isInMultiWindowMode();
		
		if (mw)
			return;
	}
	
    Resumed = true;
    // While the ".aud" option is set a blocking dialog is shown and nothing else is set up.
    if (checklocked())
    	return;
    // portrait only
	Orient.setportrait(this);
	
	// register app so we get new vm callbacks
    MessageService.registerApp(this);
    // The headset receiver is registered again only after pauseVM has removed it, and never for
    // faxes.
    if (Paused && 2 != vm.MsgType)
      headsetlisten();

    // ContactList is rebuilt if onStop released it, and ContactID is then looked up again from the
    // formatted number, since a contact may have been added while this screen was away.
    if (null == ContactList)
      ContactList = new ContactGenie(getContentResolver(), false);

    // recheck contact between log and here.
    vm.ContactID = ContactList.newlookupid(UtilGenie.rawPhone(vm.ANIFormatted));

    // The proximity listener is only needed for messages that play audio; finding a sensor also
    // sets ProxAvail, which toggleAudio checks.
    if (1 != vm.MsgType && 3 != vm.MsgType) {
   
      // get via proximity
      SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      AppConfig.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      if (null == AppConfig.proximitySensor) 
        Log.d("LARGEP", "No proximity sensor");      
      else {
    	  AppConfig.ProxAvail = true;
          sensorManager.registerListener(proximitySensorEventListener, AppConfig.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }

    // Without PWOK playback waits for passwordResult to call largePlayerResume.
    if (PWOK)
      largePlayerResume();
  }
  
  /**
   * Returns the .fvvm file for the given id under DATAFILE_DIR, or null when it does not exist;
   * callers use null to decide on a download.
   */
  private static File getAudioFile(String domainid) {
    File audioFile = null;
    File AF = new File(FileVMStore.DATAFILE_DIR, domainid + ".fvvm");

    if (AF.exists())
      audioFile = AF;
    return audioFile;
  }

  /**
   * Returns null when ContactList has not been created.
   */
  public Bitmap findContactPic(long number) {
    Bitmap b = null;
    if (null != ContactList)
      b = ContactList.newfindContactPic(getContentResolver(), number);
    return b;
  }
  
  private void initPlayer() {
    // A layout without the hide button closes the screen and none of the other views are wired up.
    ImageButton hpb = (ImageButton) findViewById(R.id.lhide_popup_button);
    if (null == hpb)
    	finish();
    else {
	    hpb.setOnClickListener(viewclick);
	    hpb.setOnLongClickListener(viewlongclick);
	    actionButton = (ImageButton) findViewById(R.id.lpopup_actions);
	    actionButton.setOnClickListener(viewclick);
	    actionButton.setOnLongClickListener(viewlongclick);
	    ImageButton popupcall = (ImageButton) findViewById(R.id.lpopupcall);
	    popupcall.setOnClickListener(viewclick);
	    popupcall.setOnLongClickListener(viewlongclick);
	    ImageButton popvim = (ImageButton) findViewById(R.id.lpopupvim);
	    popvim.setOnClickListener(viewclick);
	    popvim.setOnLongClickListener(viewlongclick);
	    ImageButton popsms = (ImageButton) findViewById(R.id.lpopupsms);
	    popsms.setOnClickListener(viewclick);
	    popsms.setOnLongClickListener(viewlongclick);  
	  
	    // display Who it was received from (CNAM) & ANI.
	    player_contact_info = (TextView) findViewById(R.id.lcontact_info);
	    player_contact_info1 = (TextView) findViewById(R.id.lcontact_info1);
	    player_call_info = (TextView) findViewById(R.id.lcall_info);
	    player_call_info1 = (TextView) findViewById(R.id.lcall_info1);
	  
	    btnPlay = (ImageButton) findViewById(R.id.lbtn_play);
	    btnPrev = (ImageButton) findViewById(R.id.lbtn_prev);
	    btnNext = (ImageButton) findViewById(R.id.lbtn_next);
	  
	    btnOutput = (ImageButton) findViewById(R.id.lbtn_output);
	    seekBar = (SeekBar) findViewById(R.id.lseekbar);
	  
	    // set icons, based on config/type.
	    VoicemailPlus.setOutputIcon(btnOutput);
	  
	    vtt_text = (TextView) findViewById(R.id.lvtt_text);
	    QCB = (QuickContactBadge) findViewById(R.id.lcontact_badge);

	    // hide player nav layout
	    RelativeLayout r = (RelativeLayout) findViewById(R.id.playernav);
	    // The navigation row is hidden and the icons start in the paused state.
	    r.setVisibility(View.GONE);
	    pauseImagesUpdate();
	  
	    btnNext.setOnClickListener(popup_Next);

	    durTime = (TextView) findViewById(R.id.lduration);
	  
	    // SMS and missed calls get no play, back, output or seek controls, and curTimePos is never
	    // looked up for them.
	    if (3 == vm.MsgType || 1 == vm.MsgType) {
	      btnPlay.setVisibility(View.GONE);
	      btnPrev.setVisibility(View.GONE);
	      btnOutput.setVisibility(View.GONE);
	      seekBar.setVisibility(View.GONE);
	    } else {
	      btnPlay.setOnClickListener(popup_Play);
	      btnPlay.setOnLongClickListener(viewlongclick);
	      btnPrev.setOnClickListener(popup_Prev);
	      btnOutput.setOnClickListener(popup_Output);
	      curTimePos = (TextView) findViewById(R.id.lcur_timepos);
	      seekBar.setOnSeekBarChangeListener(this);
	    }
    }
  }

  void iconhelp(int id) {
    // Ids from both player layouts map to the same labels; an id with no case leaves rid at 0, so
    // no toast or vibration follows.
    int rid = 0; 
    switch (id) {
      case R.id.popupcall:
      case R.id.lpopupcall:rid = R.string.call; 		break;
      case R.id.popupsms:
      case R.id.lpopupsms:rid = R.string.sms; 			break;
      case R.id.popupvim:
      case R.id.lpopupvim:rid = R.string.vim; 			break;
      case R.id.popupvip:rid = R.string.actions;		break;
    }
    
    if (0 != rid) {
      setStatusSafe(getString(rid));
      Vibrator vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      if (null != vbr)
    	  vbr.vibrate(50);
    }
  }

  /**
   * Skips five seconds back, stopping at the start: at 12000 ms it seeks to 7000, and at 3200 ms
   * the target -1800 becomes 0.
   */
  void playSeekBack() {
    if (null != AudioThd && AudioThd.isAlive()) {
      int cur = AudioThd.play_pos()-5000;
      if (cur > 0)
        AudioThd.seek(cur);
      else
        AudioThd.seek(0);
    }
  }

  /**
   * Playing state: play shows pause, the back button appears, and Next becomes a forward skip.
   */
  void playImagesUpdate() {
    btnPlay.setImageResource(R.drawable.pause);
    btnPlay.setContentDescription(getString(R.string.pause));
    btnPrev.setVisibility(View.VISIBLE);
    btnPrev.setImageResource(R.drawable.rew);
    btnPrev.setContentDescription(getString(R.string.seekback));
    btnNext.setImageResource(R.drawable.ff);
    btnNext.setContentDescription(getString(R.string.seekforward));
  }

  /**
   * Paused state: the back button hides, and Next shows a trash icon for an unlocked message or a
   * lock icon for a locked one, matching what popup_Next does.
   */
  void pauseImagesUpdate() {
    btnPlay.setImageResource(R.drawable.play);
    btnPlay.setContentDescription(getString(R.string.play));
    btnPrev.setVisibility(View.GONE);
    if (btnNext != null) {
      if (0 == vm.Locked) {
        btnNext.setImageResource(R.drawable.emptytrash_menu);
        btnNext.setContentDescription(getString(R.string.delete));
      } else {
        btnNext.setImageResource(R.drawable.ic_lock);
        btnNext.setContentDescription(getString(R.string.locked));
      } 
    }
  }
  
  /**
   * A live playing thread is paused; a live paused one resumes, unless its playback was cancelled,
   * in which case a fresh thread replaces it. Fresh threads get play_pause right after start, so
   * they stay paused until the next tap, except that run clears paused after its 500 ms wait with
   * Bluetooth, a headset or Wear.
   */
  void playpausetoggle() { 
    if (AudioThd != null && AudioThd.isAlive()) {
      if (AudioThd.playing()) {
        AudioThd.play_pause();
        pauseImagesUpdate();
      } else {
        if (!AudioThd.CancelPlayback)
          AudioThd.play_continue();
        else {
          AudioThd = new VMP_AudioPlayer(getAudioFile(Domainid));
          AudioThd.start();
          AudioThd.play_pause();
        }
        playImagesUpdate();
      }
    } else { // else start playing
      AudioThd = new VMP_AudioPlayer(getAudioFile(Domainid));
      AudioThd.start();
      AudioThd.play_pause();
    }
  }

  /**
   * Skips five seconds ahead only if the target stays more than two seconds before the end: with
   * Duration 30000, 20000 seeks to 25000, but 24000 gives 29000, which is not below 28000, so
   * nothing happens.
   */
  void playSeekForward() {
    if (null != AudioThd && AudioThd.isAlive()) {
      int cur = AudioThd.play_pos()+5000;
      if (cur < Duration-2000) { 
        AudioThd.seek(cur);
      }
    }
  }

  /**
   * Only drags by the user change the clock here; during playback the thread sets it.
   */
  public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
    if (fromTouch)
      curTimePos.setText(UtilGenie.millsToMinSec(sb.getProgress(), true));
  }

  /**
   * Playback pauses while the thumb is dragged, and AppConfig.audioWasPlaying records whether it
   * was playing so onStopTrackingTouch resumes only in that case.
   */
  public void onStartTrackingTouch(SeekBar sb) {
    if (AudioThd != null && AudioThd.isAlive()) {
      AppConfig.audioWasPlaying = false;
      if (AudioThd.playing()) {
        AudioThd.play_pause();
        AppConfig.audioWasPlaying = true;
      }
    }
  }

  public void onStopTrackingTouch(SeekBar sb) {
    if (null != AudioThd && AudioThd.isAlive()) {
      AudioThd.seek(sb.getProgress());
      if (AppConfig.audioWasPlaying)
        AudioThd.play_continue();
    }
  }

  // catch back key, turn off player on quit.
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returns true for the keys handled here. Volume keys count only while the thread is alive;
    // they adjust the voice-call stream the player uses and store the new level in
    // AppConfig.Volume, which setAudio applies next time.
    boolean eh = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
          if (null != AudioThd && AudioThd.isAlive())
            AudioThd.cancel();
          AudioThd = null;
          finish();
          eh = true;
          break;
      case KeyEvent.KEYCODE_MENU: // if menu button pressed
    	  if (AudioThd != null && AudioThd.isAlive() && AudioThd.playing()) {
    		  AudioThd.play_pause();
    		  pauseImagesUpdate();
          }
    	  vmOptionsMenu(actionButton);
    	  eh = true;
          break;
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (null != AudioThd && AudioThd.isAlive()) {
          AudioManager unm = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
          unm.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
          AppConfig.Volume = unm.getStreamVolume(AudioManager.STREAM_VOICE_CALL); 
          eh = true;
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (null != AudioThd && AudioThd.isAlive()) {        // lower volume
          AudioManager nm = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
          nm.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
          AppConfig.Volume = nm.getStreamVolume(AudioManager.STREAM_VOICE_CALL); 
          eh = true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        playpausetoggle();
        eh = true;
        break;
      case KeyEvent.KEYCODE_CALL:
        // The call key dials the sender directly, without the account matching routeCall does.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vm.getANI(false))));
        eh = true;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        playSeekForward();
        eh = true;
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        playSeekBack();
        eh = true;
        break;
    }
    return eh;
 }
  
  /**
   * Only passes the change on to the superclass.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  /********************************************** setting display ProgressBar ************************/
  public void displayProgressCircle(final String text, final int action) {
    // action 0 shows a new circle with the text (null text hides it), 1 hides it, 2 and 3 switch
    // the title-bar progress indicator, and 4 updates the text, creating the circle when none is
    // shown or hiding it on null text. Everything runs on the UI thread, so download callbacks can
    // call it.
    runOnUiThread(new Runnable() {  public void run() {
      switch(action) {
        // show circle, or hide it when there is no text
        case 0: 
            if (null == text) {
              if (null != MyProgressDialog) {
                try {
                  MyProgressDialog.dismiss();
                } catch (Exception e) {/* ignore */}
                MyProgressDialog = null;
              }
              break;
            }
            if (null != MyProgressDialog) {
              try {
                MyProgressDialog.dismiss();
              } catch (Exception e) {/* ignore */}
              MyProgressDialog = null;
            }
            MyProgressDialog=new ProgressDialog(App);
          
            // A new circle is always created here, replacing any old one that was just dismissed.
            if (null != MyProgressDialog) {
              MyProgressDialog.setMessage(text);
              MyProgressDialog.setIndeterminate(true);
              MyProgressDialog.setCancelable(false);
              try {
                MyProgressDialog.show();
              } catch (Exception e) {            
                MyProgressDialog = null;    // we had an exception showing the dialog. Not important enough to fail, just leave it.
              }
            }
          break;
        // hide circle
        case 1:  if (null != MyProgressDialog) {
          try {
            MyProgressDialog.dismiss();
          } catch (Exception e) {/*ignore*/}
          MyProgressDialog = null;
        }
          break;
        // toggle progress
        case 2: App.setProgressBarIndeterminateVisibility(true); break;
        case 3: App.setProgressBarIndeterminateVisibility(false); break;
        // update circle text
        case 4:
          if (null == MyProgressDialog) {
            MyProgressDialog=new ProgressDialog(App);
            MyProgressDialog.setMessage(text);
            MyProgressDialog.setIndeterminate(true);
            MyProgressDialog.setCancelable(false);
            try {
              MyProgressDialog.show();
            } catch (Exception e) {
              MyProgressDialog = null;    // we had an exception showing the dialog. Not important enough to fail, just leave it.
            }
          } else if (null == text) {
            try {
              MyProgressDialog.dismiss();
            } catch (Exception e) {/*ignore*/}
            MyProgressDialog = null;
          } else
            MyProgressDialog.setMessage(text);
          break;
      }
    }});
  } 
  
  private void add_editContact() {
    try {
      Intent intent;

      // A ContactID of 0 or less means no matching contact, so an insert screen prefilled with
      // number and name opens; otherwise the contact itself is viewed.
      if (0 >= vm.ContactID) {
        // intent to create contact so we don't get a contact selector.
        intent = new Intent(Intent.ACTION_INSERT, ContactGenie.contactURI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, vm.ANIFormatted);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, vm.CNAM);
      } else { // we have a contact, view or edit
    	Uri uri = ContentUris.withAppendedId(ContactGenie.contactURI, vm.ContactID);
        intent = new Intent(Intent.ACTION_VIEW, uri);
      }
      intent.putExtra("compose_mode", true);
      startActivity(intent);
    } catch (Exception e) {/*dont care*/}
  }
  
  void vmOptionsMenu(View v) {
    // Builds the options menu; each item's first number is the action id handled in
    // optionsMenuSelected.
    if (null != vm) {
    	boolean validnum = true;
    	// Test messages, ten zeros and numbers under 7 characters get no call, SMS, record or
    	// contact items: "5551234" has 7 and qualifies, "12345" does not.
    	if (vm.isTest() || "0000000000".equals(vm.ANI) || 7 > vm.ANI.length())
	    	  validnum = false;
      
    	PopupMenu = new PopMenu(this, 1);
      
    	boolean email = false;
    	// contactEmails fills Clist, which the email action later sends to, so the email item
    	// appears only when the contact has at least one address.
    	if (0l < vm.ContactID && contactEmails(vm.getANI(false)) > 0)
    		email = true;
      
    	// Locked messages get no delete, undelete or read-state items.
    	if ( 0 == vm.Locked) {
    		if (0 != vm.IsDeleted) {
    			PopItem pItem =  new PopItem(0, R.string.undelete, R.drawable.ic_undo, 0);
    			PopupMenu.addActionItem(pItem);
    		} else { 
    			PopItem pItem = new PopItem(0, R.string.delete, R.drawable.ic_action_delete, 0);
    			PopupMenu.addActionItem(pItem);
    			if (0 != vm.IsNew) {
    				PopItem pItem1 = new PopItem(1, R.string.mark_read, R.drawable.ic_read, 0);
    				PopupMenu.addActionItem(pItem1);
    			} else {
    				PopItem pItem1 = new PopItem(1, R.string.mark_unread, R.drawable.ic_unread, 0);
    				PopupMenu.addActionItem(pItem1);
    			}
    		}
    	}
      
    	if (1 != vm.MsgType && !vm.isTest()) {
    		PopItem pItem = new PopItem(2, R.string.forward, R.drawable.forward, 0);
    		PopupMenu.addActionItem(pItem);
    	}
			
		PopItem pItem;
		if ( 0 == vm.Locked)
			pItem = new PopItem(12, R.string.lock, R.drawable.ic_lock, 0);
		else
			pItem = new PopItem(12, R.string.unlock, R.drawable.ic_unclock, 0);
		PopupMenu.addActionItem(pItem);
		
		if (validnum) {
			PopItem pItem1 = new PopItem(3, getString(R.string.call) + " " + vm.ANIFormatted, R.drawable.callvm, 0);
			PopupMenu.addActionItem(pItem1);

			if (email) {
				PopItem pItem2 = new PopItem(4, R.string.emailcontact, R.drawable.newemail, 0);
				PopupMenu.addActionItem(pItem2);
			}
			PopItem pItem2 = new PopItem(5, getString(R.string.smsto) + " " + vm.ANIFormatted, R.drawable.send_sms, 0);
			PopupMenu.addActionItem(pItem2);
			
			PopItem pItem3 = new PopItem(6, getString(R.string.vimto) + " " + vm.ANIFormatted, R.drawable.vim, 0);
			PopupMenu.addActionItem(pItem3);

			if (0l < vm.ContactID) {
				PopItem pItem4 = new PopItem(7, R.string.view_conact, R.drawable.contact, 0);
				PopupMenu.addActionItem(pItem4);
			} else {
				PopItem pItem4 = new PopItem(7, R.string.add_contact, R.drawable.add_contact, 0);
				PopupMenu.addActionItem(pItem4);
			}
		}
      
		PopItem pItem1;
		// Messages that match an account offer a VIP entry; others offer to block the caller.
		AccountEntry ae = FileVMStore.getaccount(vm.OCN, vm.DNIS, true);
		if (null != ae)
			pItem1 = new PopItem(8, R.string.addvipentry, R.drawable.add_group, 0);
		else
			pItem1 = new PopItem(8, R.string.blockcaller, R.drawable.add_group, 0);
		PopupMenu.addActionItem(pItem1);
      
		if (AppConfig.PowerUser) {
			PopItem pItem2 = new PopItem(14, R.string.appointment, R.drawable.ic_apt, 0);
			PopupMenu.addActionItem(pItem2);
		}
			
		if (1 != vm.MsgType && !vm.isTest() ) {
			PopItem pItem2 = new PopItem(16, R.string.share, R.drawable.ic_share, 0);
			PopupMenu.addActionItem(pItem2);
		}
			
		if (4 != vm.MsgType && !vm.isTest()) {
			PopItem pItem2 = new PopItem(17, getString(R.string.search) + " " + vm.ANIFormatted, R.drawable.ic_search, 0);
			PopupMenu.addActionItem(pItem2);
		}
      
    	PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {
        public void onItemClick(PopMenu source, int pos, int actionId) {
          optionsMenuSelected(actionId);
        }      
    	});
          	  
    	// The reference is cleared on dismiss because the proximity listener treats a non-null,
    	// visible menu as a reason to ignore the sensor.
    	PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {
        public void onDismiss() {
        	PopupMenu = null;
        }
    	});
    	
    	PopupMenu.show(v, 0, 0, 0);
    }
  }
  
  void optionsMenuSelected(int which) {
    switch (which) {
      case 0: if (0 != vm.IsDeleted)
        		vm.undelete();
      		  else
		        vm.delete();
      		  break;

      case 1: if (0 != vm.IsNew)
                vm.setPlayed();
              else
        		vm.unplay();
    		  break;

      case 2: Intent fintent = new Intent(getApplicationContext(), ForwardActivity.class);
    		  fintent.putExtra("domainid", vm.DomainID);
    		  fintent.putExtra("DNIS", vm.getDNIS(false));
    		  fintent.putExtra("info",getString(R.string.type)+" "+getString(vm.msgTypeDesc())+"\n" +
    				  				  getString(R.string.from)+" "+vm.msgFrom() +"\n" +
    				  				  vm.ANIFormatted + "\n" +
    				  				  vm.DS + " " + vm.TS + "\n" +
    				  				  vm.Duration);
    		  
    		  startActivity(fintent); 
    		  break;

      // RawCID is dialled when it is not empty; otherwise the formatted number is.
      case 3: if (vm.RawCID.length()>0)
          		routeCall(vm.RawCID, vm.DNIS, vm.OCN);  
      		  else 
      			routeCall(vm.ANIFormatted, vm.DNIS, vm.OCN);  
    		  break;  

      case 4: DoContactEmail(); break;
      
      case 5: smsreplywrapper(vm); break;

      case 6: VimRecord(vm.getANI(false), vm.CNAM, ""+vm.ContactID); break;

      case 7: add_editContact();
            	break;

      case 8: addnewvip(vm.getANI(false), vm.CNAM, vm.DNIS, vm.OCN);
            	break;

      case 12: if ( 0 == vm.Locked)
                 vm.lock();
               else
                 vm.unlock();
               // The new lock state is written back through update(true).
               vm.update(true);
    	  	   break;

      case 14: CalPre4.pre4addevent(this, vm.CNAM, vm.CNAM+" "+vm.ANIFormatted+"\n"+vm.TS+" "+vm.DS);
    		  break;

      case 16: shareMessage(vm);
    		  break;

     // Web search for the raw ANI value.
     case 17: Intent search = new Intent(Intent.ACTION_WEB_SEARCH); 
    		 search.putExtra(SearchManager.QUERY, vm.ANI); 
    		 startActivity(search);
    		 break;

     default: setStatusSafe("Currently unimplmented, sorry!");
            break;
    }
  }
  
  public void downloadResult(final int result, String domainid) {
    // Runs on the UI thread. -9 means the text fetch ended and only clears WaitForVTT; 1 or 2
    // means the download worked, so start and resume run again and now find the file; any other
    // value closes the screen with ClearPW set.
    runOnUiThread(new Runnable() {  public void run() {
      if (-9 == result)
        WaitForVTT = false;
      else {
        WaitForDL = false;
        if(1 == result || 2 == result) {
          startLargePlayer();
          largePlayerResume();
        } else {
          setStatusSafe("Download failed.");
          ClearPW = true;
          finish();
        }
      }
    }});
  }

  private void cancelNotifications() {
    // Cancels two notifications: one with a fixed id and one whose id comes from this message's
    // DomainID.
    NotificationManager nm = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    nm.cancel(90210);
    nm.cancel(Voicemail.notifyID(vm.DomainID));
  }

  public void updateAvailable(final String availVersion, final boolean Force, final String install) {
    // Shows the new-version prompt on the UI thread.
    runOnUiThread(new Runnable() {  public void run() {
      NewVersion newver = new NewVersion(LargePlayer.this);
      newver.updateAvailable(availVersion, Force, install);
    }});
  }
  
  void VimRecord(String destnum, final String name, final String id) {
    // The sender number must be valid and at least one account configured. The account whose
    // number equals the message's DNIS or OCN is used, or the first account (index 0) when none
    // match.
    if (!UtilGenie.isValidNumber(destnum, false))
      setStatusSafe(getString(R.string.invalid_phone));
    else {
      int account = 0;
      final AbstractList<AccountEntry> AccountList = FileVMStore.getAccountEntries(false);
      int acts = AccountList.size();
      if (0 == acts)
          setStatus(getString(R.string.no_account_config), Toast.LENGTH_LONG);
      else {
        for (int i = 0; i < acts; i++)
          if (AccountList.get(i).accountnumber.equals(vm.DNIS) || AccountList.get(i).accountnumber.equals(vm.OCN)) {
            account = i;
            break;
          }
        Intent rIntent = new Intent(getApplicationContext(), VimActivity.class);
		rIntent.putExtra("sd", FileVMStore.DATAFILE_DIR);
		rIntent.putExtra("DNIS", AccountList.get(account).accountnumber);
		rIntent.putExtra("pw", AccountList.get(account).password);
		rIntent.putExtra("dest", destnum);
		rIntent.putExtra("id", id);
		rIntent.putExtra("name", name);
		startActivity(rIntent);
      }
    }
  }  
  
  private boolean checklocked(){
    // A non-empty ".aud" option shows a dialog that cannot be cancelled, whose only button closes
    // the screen; if finishing throws, the process is killed. Returning true stops onResume from
    // going on.
    String locked = FileVMStore.getStringOption(".aud");
    if (null != locked && locked.length() > 0) {
      try  {
      new AlertDialog.Builder(this).setMessage(R.string.applocked)
      .setCancelable(false)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle(R.string.fvmp)
      .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          try {
        	  finish();
          } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
          }
        }
      }).show();
      } catch (Exception e) {/* ignore */}
      return true;
    }
    return false;
  }  

  private void addnewvip(String number, String name, String dnis, String ocn)  {  
    // Opens the VIP settings screen in add mode, prefilled with number, name and account numbers.
    Intent addEditIntent = new Intent(getApplicationContext(), VipSettingsActivity.class);
    addEditIntent.setAction(Intent.ACTION_MAIN);
    addEditIntent.putExtra("add", true);
    addEditIntent.putExtra("number", number);
    addEditIntent.putExtra("name", name);
    addEditIntent.putExtra("DNIS", dnis);
    addEditIntent.putExtra("ocn", ocn);
    startActivity(addEditIntent);
  }
  
  /**
   * Callbacks from VoicemailAppService that this screen has no use for are left empty.
   */
  public void mwiwarning() { }

  public Context getContext() {return this;}
  public void refreshInbox() {}
  public void SetTopText(String txt, int level, int next, int id, long expire) {/*dont care*/}
  public void updateTitleStatus() {}
  public void notifyUser(String domainid) {}
  public void playMedia(File audioFile) {}
  public void showTextDialog(Voicemail VM) {}

  public void setStatusSafe(final String txt) {
    // The text is stored in AppConfig.LastStatus and the toast is built on the UI thread, so
    // background threads can call this.
    AppConfig.LastStatus = txt;
    runOnUiThread(new Runnable() {  
      public void run() {
        setStatus(txt, Toast.LENGTH_SHORT);
      }
    });
  }

  /**
   * The toast is made on the calling thread and shown by a runnable posted to the UI thread, which
   * also logs the text.
   */
  void setStatus(String txt, int timelen) {
    Toast toast;
    toast = Toast.makeText(this, txt, timelen);
    runOnUiThread(new SetTopTextThread(toast, txt));
  }

  /**
   * One thread per playback session, owning a MediaPlayer on the voice-call stream. The
   * constructor opens and prepares the file; run applies routing, reads Duration, starts playing
   * unless paused, then polls the position until CancelPlayback is set and tears down. The control
   * methods are called from other threads and swallow exceptions, so they simply do nothing after
   * teardown.
   */
  final class VMP_AudioPlayer extends Thread implements MediaPlayer.OnCompletionListener {
    /**
     * Starts true, so playback waits for a tap or the proximity sensor unless run clears it.
     */
    boolean paused = true;
    MediaPlayer AudioPlayer;
    final File AudioFile;
    FileInputStream DataIn;
    FileDescriptor AudioFD;
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * Ends the polling loop in run; set by cancel, by a file or prepare error, by an interrupt and
     * by teardown.
     */
    public boolean CancelPlayback;
        
    /**
     * A missing, empty or unreadable file, or a failed prepare, leaves CancelPlayback set, so run
     * skips playback and goes straight to teardown.
     */
    VMP_AudioPlayer(File audioFile) {
      AudioFile = audioFile;  
      init();
      try {
        AudioPlayer.setDataSource(AudioFD);
        AudioPlayer.prepare();
      } catch (Exception ex) {
        Log.trace("LARGEP", ex);
        CancelPlayback = true;
      }
    }

    /**
     * Stops playback if it is running, waits 150 ms and sets the flag; the loop in run sees it
     * within one sleep interval and tears down.
     */
    void cancel() {
      try {
	      if (AudioPlayer.isPlaying()) {
	        AudioPlayer.stop();
	        Thread.sleep(150);
	      }
      } catch (Exception e) {/* ignore - if we have an issue, that means the audio thread is already dead.*/}
      CancelPlayback = true;
    }

    private void init() {
      Log.d("LARGEP", "init?");
      AudioPlayer = new MediaPlayer();
      AudioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      AudioPlayer.setOnCompletionListener(this);
      paused = true;
      if (null != AudioFile) {
        try {
          // An empty file is treated like an unreadable one: CancelPlayback is set and the stream
          // closed.
          if (0 >= AudioFile.length())
        	  throw(new Exception("Zero length"));
        	  
          DataIn = new FileInputStream(AudioFile);
          AudioFD = DataIn.getFD();
        } catch (Exception e) {
          CancelPlayback = true;
          if (null != DataIn)
          	try {
          		DataIn.close();
          	} catch (Exception e1) {/* dont care*/}
        }
      }
      pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // A dim-screen wake lock with ON_AFTER_RELEASE keeps the screen on during playback; run
      // acquires it and teardown releases it.
      wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "LARGEP");
    }

    /**
     * Releases the player, stream and wake lock and restores the audio setup; since onStop also
     * restores it, restoreAudio being back at -1 keeps the second restore from reapplying old
     * values.
     */
    private void teardown() {
      CancelPlayback = true;
      AudioPlayer.release();
      AudioPlayer = null;
      if (null != DataIn)
      	try {
      		DataIn.close();
      	} catch (Exception e) {/* dont care*/}
      if (null != wl) {
        try {
          wl.release();
        } catch (Exception e) {/* ignore - just making sure its off*/}
        wl = null;
      }
      restoreOriginalAudio();
    }
    
    /**
     * Called when playback ends: marks the thread paused, rewinds the bar and clock, shows the
     * total length, restores brightness and touch, and shows the paused icons.
     */
    public void player_reset () {
      paused = true;
      runOnUiThread(new Runnable() {  
        public void run() {
          try {
	          seekBar.setMax(Duration);
	          seekBar.setSecondaryProgress(Duration);
	          seekBar.setProgress(0);
	          curTimePos.setText("00:00");
	          durTime.setText(UtilGenie.millsToMinSec(Duration, true));
	          mProgressStatus = 0;
	          lastsec = 0;
	          dimscreen(false);
	          pauseImagesUpdate();
          } catch (Exception e) {Log.trace("LARGEP", e);}
        }
      });
    }      

    /**
     * Returns false when the player has been released or throws, so callers can ask after
     * teardown.
     */
    public boolean playing(){
      boolean r=false;
      try {r = AudioPlayer.isPlaying();} catch (Exception e) {/*ignore*/}
      return  r;
     }
    
    public void play_continue() {
      try {
        paused = false;
        AudioPlayer.start();
      } catch (Exception e) {/*ignore*/}
    }

    public void play_pause() {
      try {
        AudioPlayer.pause();
        paused = true;
      } catch (Exception e) {/*ignore*/}
    }
    
    public int play_pos() {
      int r = 0;
      try {r = AudioPlayer.getCurrentPosition();} catch (Exception e) {/*ignore*/}
      return  r;
    }
    
    public void seek(int pos) {
      try {
        AudioPlayer.seekTo(pos);
      } catch (Exception e) {/*ignore*/}
    }
    
    public void run() {
      // A cancelled thread skips setup and playback and falls through the loop to teardown.
      if (!CancelPlayback) {
        setAudio();
        Duration = AudioPlayer.getDuration();
        // With Bluetooth, a headset or Wear, playback starts on its own after 500 ms; otherwise it
        // waits for a tap or the proximity sensor.
        if (VoicemailPlus.UseBT || Headset || Wear) {
            try {Thread.sleep(500);} catch (Exception e1) { /* ignore */ }
          paused = false;
        }
        
        runOnUiThread(new Runnable() {  
          public void run() {
            seekBar.setMax(Duration);
            seekBar.setSecondaryProgress(Duration);
            seekBar.setProgress(0);
            curTimePos.setText(UtilGenie.millsToMinSec(0, true));
            if (!paused)
              playImagesUpdate();
          }
        });

        // The wake lock is taken only after routing and the seek bar are set up.
        if (null != wl)
          wl.acquire();
        // start playing audio, if bt/headset display the audio and play.
        if (!paused)
          AudioPlayer.start();
        else // not playing set pause button and leave
          runOnUiThread(new Runnable() {  
            public void run() {
              pauseImagesUpdate();
            }
          });
      }
      // The position is polled only while playing; while paused mProgressStatus keeps its last
      // value, so no UI update is posted.
      int lp = 0;
      mProgressStatus = 0;
      lastsec = 0;
      while (!CancelPlayback) {
        try {
          if (!paused)
            mProgressStatus = play_pos();
          
          // The UI is updated only when the position moved since the last poll.
          if (mProgressStatus != lp) {
            lp = mProgressStatus;
          // keep the shown second from running ahead of the position.
          if (lastsec > (mProgressStatus/1000)) {
            lastsec = (mProgressStatus/1000)-1;
            if (lastsec < 0)
              lastsec = 0;
          }
          // only update clock when we need to.
          if (mProgressStatus < Duration) {
        		  // Positions at or past Duration are skipped; onCompletion resets the display
        		  // instead.
        		  runOnUiThread(new Runnable() {  
        			  public void run() {
	                    seekBar.setProgress(mProgressStatus);
	                    if (lastsec < (mProgressStatus/1000)) {
	                    	curTimePos.setText(UtilGenie.millsToMinSec(mProgressStatus, true));
	                    	lastsec = mProgressStatus/1000;
	                    }
	                  }
	                });
	            }
	          }
	        // Polls every 50 ms while playing, about twenty bar updates a second, and every 400 ms
	        // while paused.
	        if (paused)
	          Thread.sleep(400);
	        else
	          Thread.sleep(50);
        } catch (InterruptedException e) {
          // got a cancel interupt, stop and free up the audio player.
          try {
            // An interrupt stops the player and sets the flag so the loop ends and teardown runs.
            AudioPlayer.stop();
            CancelPlayback = true;
          } catch (Exception e1) {/* ignore - only going to crash */}
        }
      }
      teardown();
    }
    
    public void onCompletion(MediaPlayer player) {  
      // The display is reset and the player rewound to 0; the thread keeps running paused, so the
      // next tap plays from the start.
      player_reset(); 
      seek(0);
    }
  }

  /**
   * Shows a toast built elsewhere and logs its text; posted to the UI thread by setStatus.
   */
  private static class SetTopTextThread implements Runnable {
  	private final Toast toast;
  	private final String txt;
  	  
  	public SetTopTextThread(Toast mtoast, String mtxt) {
  		toast = mtoast;
  		txt = mtxt;
  	}
  		
  	public void run() {
  		toast.show();
  		Log.d("LARGEP", txt);
  	}
  }

  /**
   * Does nothing on a tick; the dialog writes each checked state into the Sel array it was given.
   */
  static class ContactiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
    }
  }

  private int contactEmails(String number)  {
  	// Fills Clist from the contact's addresses and returns how many there are, or 0 when
  	// ContactList is null or has none.
  	Clist = null;
    if (null != ContactList)
      Clist = ContactList.contactemails(number);
    return (null == Clist?0:Clist.size());
  }

  private void contactmultiChoice() {
    // Lists Clist's addresses with every box unchecked; OK sends to the checked ones.
    String mult[] = new String[Clist.size()];
    Sel = new boolean[Clist.size()];
    for (int i = 0; i < Clist.size(); i++) {
      mult[i] = Clist.get(i).val;
      Sel[i] = false;
    }
    new AlertDialog.Builder(this)
      .setTitle(R.string.to)
      .setMultiChoiceItems(mult, Sel, new ContactiChoiceClickListener())
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // The loop runs backwards so removing an entry does not shift the ones still to be
          // checked: with three entries and only index 1 checked, 2 and then 0 are removed and one
          // address remains.
          for (int i = Clist.size()-1; i >= 0; i--) {
            Log.d("LARGEP", "sel "+i+"/"+Sel[i]);
            try {
              if (!Sel[i])
                Clist.remove(i);
            } catch (Exception e) {/* just ignore the errror, not important.*/}
          }
          EmailUtil.SendContactEmail(Clist, getContext());
        }
      })
      .show();
  }

  private void DoContactEmail() {
    // One address, or none, is sent straight away; more than one asks which first.
    if (1 < Clist.size())
      contactmultiChoice();
    else
      EmailUtil.SendContactEmail(Clist, getContext());
  }

   private void DoCall(String number) {
    // Dials the number; if no app takes the call a dialog names the number that failed.
    Log.d("LARGEP", "call: "+number);
    try {
      startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)));
    } catch (Exception e)     {
      try {
        new AlertDialog.Builder(this).setMessage(R.string.callfailed_text)
          .setCancelable(true)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle(getString(R.string.callfailed_title)+number)
          .setPositiveButton(R.string.ok, null).show();
      } catch (Exception ex) {/* ignore */}
    }
  }

  void routeCall(CharSequence innumber, String dnis, String ocn)  {
    // The number is stripped to digits and put into international form before it is checked. A
    // configured account whose number equals the message's DNIS or OCN dials through DialMenu with
    // that account; with no accounts, or no match, the number is dialled directly.
    final String lnum = UtilGenie.fixInternational(UtilGenie.rawPhone(innumber));
    if (!UtilGenie.isValidNumber(lnum, false))
      setStatusSafe(getString(R.string.invalid_phone));
    else {
      final AbstractList<AccountEntry> AccountList = FileVMStore.getAccountEntries(true);
      int acts = AccountList.size();
      if (0 == acts)
        DoCall(lnum);
      else {
        for (int i = 0; i < acts; i++) {
          if (AccountList.get(i).accountnumber.equals(dnis) || AccountList.get(i).accountnumber.equals(ocn)) {
            Intent cIntent = new Intent(getApplicationContext(), DialMenu.class);
            cIntent.putExtra("number", lnum);
            cIntent.putExtra("act",AccountList.get(i).accountnumber);
            cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cIntent.putExtra("call",0);
            try {
              startActivity(cIntent);
            } catch (Exception e) { Log.trace("LARGEP", e);}
            return;
          }
        }
        // no matching account, just call it.
        DoCall(lnum);
      }
    }
  }

  private void sendpfreply(Voicemail v) {
	  // Opens the reply screen with the message's sender, called number, name, id and OCN; a null
	  // message is only logged.
	  if (null == v)
		  Log.d("LARGEP","sendpf reply vm ==nul?");
	  else {
      Intent fintent = new Intent(getApplicationContext(), PF1SMSActivity.class);
      fintent.putExtra("ani", v.getANI(false));
      fintent.putExtra("DNIS", v.getDNIS(false));
      fintent.putExtra("cnam", v.CNAM);
      fintent.putExtra("domainid", v.DomainID);
      fintent.putExtra("ocn", v.OCN);
      startActivity(fintent); 
	  }
  }
 
  // with internet and a matching account, reply through the service sms.
  void smsreplywrapper(Voicemail v) {
    // Otherwise, or without an internet connection, the system SMS app opens addressed to the
    // formatted number.
    if (!UtilGenie.isValidNumber(v.ANI, false))
      setStatusSafe(getString(R.string.invalid_phone));
    else {
      boolean dopfsms = false;
      if (NetInfo.checkInternetConnection(getApplicationContext())) {
        final AbstractList<AccountEntry> AccountList = FileVMStore.getAccountEntries(true);
        int acts = AccountList.size();
        if (0 < acts) {
          for (int i = 0; i < acts; i++) {
            if (AccountList.get(i).accountnumber.equals(v.DNIS) || AccountList.get(i).accountnumber.equals(v.OCN)) {
              dopfsms = true;
              break;
            }
          }
        }
      }
      if (dopfsms)
        sendpfreply(v);
      else {
        Intent sintent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+v.ANIFormatted));
        startActivity(sintent);
      }
    }
  }  

  // listen for headset
  private void headsetlisten() {
	// Registers for headset plug broadcasts at priority 999; pauseVM unregisters.
	try {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.setPriority(999);
		registerReceiver(hReceiver, filter);
	} catch (Exception e) {
		Log.trace("LARGEP", e);
	}        
  }  

  void downloadquestion(View view) {
    // Builds a menu with a non-clickable question and Yes (1) and No (2); the choice goes to
    // redownload.
    PopupMenu = new PopMenu(this, 1);
    PopItem pItem = new PopItem(-2, "Download again?", 0, 0);
    pItem.click = false;
    PopupMenu.addActionItem(pItem);
      
    PopItem pItem1 = new PopItem(1, "Yes", 0, 0);
    PopupMenu.addActionItem(pItem1);
    PopItem pItem2 = new PopItem(2, "No", 0, 0);
    PopupMenu.addActionItem(pItem2);
    
    PopupMenu.setOnActionItemClickListener(new PopMenu.OnActionItemClickListener() {
      public void onItemClick(PopMenu source, int pos, int actionId) {
        redownload(actionId);
      }      
    });
            	  
    PopupMenu.setOnDismissListener(new PopMenu.OnDismissListener() {
      public void onDismiss() {
      	PopupMenu = null;
      }
    });
    
    PopupMenu.show(view, 0, 0, 0);
  }
      
  void redownload(int actionId) {
    // Any choice except No deletes the local audio file and runs largePlayerResume, which, finding
    // no file, starts a new download.
    if (2 != actionId) {
      // A Looper is prepared first when the calling thread has none.
      if (Looper.myLooper() == null)
        Looper.prepare();
      try {
        File audioFile = FileVMStore.getAudioFile(vm);
        if (null != audioFile) {
          Log.d("LARGEP", "Audiofile = " + audioFile.getName());
          if (audioFile.exists()) {
            Log.d("LARGEP", "deleting file.. ");
            audioFile.delete();
          }
        } else 
        	Log.d("LARGEP", "NO Audiofile");
        largePlayerResume();
      } catch (Exception e) {Log.trace("LARGEP", e);}
    }
  }

  void dimscreen(boolean state) {
    // Dimming sets brightness to 0.01 and blocks touch; undimming sets -1, which hands brightness
    // back to the system setting, and allows touch again.
    if (state) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.screenBrightness = 0.01f;
      getWindow().setAttributes(lp);
      disableTouch = true;
    } else {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.screenBrightness = -1;
      getWindow().setAttributes(lp);
      disableTouch = false;
    }
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    // While touch is disabled every event is reported as handled and never reaches the views.
    return disableTouch ? disableTouch : super.dispatchTouchEvent(ev);
  }
  
  private void setbadge(Bitmap bpic, String val) {
    // Shows the contact photo, or a blank picture labelled as add-contact when there is none, and
    // links the badge to the contact with this phone number.
    if (null != QCB) {
      if (null == bpic) {
        QCB.setImageResource(R.drawable.emptycontact);
        QCB.setContentDescription(getString(R.string.add_contact));
      } else {
      QCB.setImageBitmap(bpic);
      QCB.setContentDescription(getString(R.string.view_conact));
      }
      QCB.assignContactFromPhone(val, true);
    }
  }
  
  void askShare(final Voicemail svm) {
	  // Text shares with type 2, audio with 1 and both with 0.
	  new AlertDialog.Builder(this).setMessage("What do you want to share?")
      .setCancelable(true)
      .setPositiveButton(R.string.text, new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	    doShareMessage(svm, 2);
    	  }
      })
      .setNeutralButton(R.string.audio, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          doShareMessage(svm, 1);
    	  }
      })
      .setNegativeButton(R.string.all, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          doShareMessage(svm, 0);
    	  }
    })
       .show();
  }

  void shareMessage(final Voicemail svm) {
	// The choice is offered only for voice messages (MsgType 0) with a transcription; everything
	// else shares with type 0.
	if (0 == svm.MsgType && 0 != svm.VTTFlag)
	   askShare(svm);
	else
      doShareMessage(svm, 0);
  }

  /**
   * Builds the share intent and opens the chooser on a thread named "SHT"; if anything fails, a
   * toast says no viewer is available.
   */
  void doShareMessage(final Voicemail svm, final int sharetypes) {
    // do in thread
	Thread shareThd = new Thread(null, new Runnable() {
      public void run() {
		Looper.prepare();
	    try {
    	  AppConfig.BYPASSPWOK = true; // we aren't going through main activity.

	      Intent share = FileVMStore.shareMessage(LargePlayer.this, svm, sharetypes);
		  startActivity(Intent.createChooser(share, "Share with"));
	    } catch (Exception e) {
	      setStatusSafe(getString(R.string.noviewer));
	    }
      }
    }, "SHT");
	shareThd.start();
  }
}
