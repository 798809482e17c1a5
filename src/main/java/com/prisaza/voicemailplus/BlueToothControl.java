/*
 * Tracks whether a Bluetooth headset is connected and switches call audio to or from Bluetooth
 * SCO, all through static state shared by every caller. btinfo registers the shared receiver,
 * finds the default adapter and, while no proxy is held, requests the headset profile proxy. That
 * answer arrives later in mProfileListener, which sets headset from the proxy's connected devices,
 * and ACL broadcasts then keep the flag current. cleanup undoes btinfo, while btControl starts or
 * stops SCO audio on its own.
 */
package com.prisaza.voicemailplus;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public final class BlueToothControl {

	/**
	 * Created once in the static initializer, registered by setup and unregistered by cleanup;
	 * cleanup should get the Context btinfo was given, since a receiver is unregistered from the
	 * Context it was registered with.
	 */
	private static BroadcastReceiver mReceiver;
	/**
	 * Default adapter, fetched lazily by btinfo and then kept; stays null when the device has no
	 * Bluetooth.
	 */
	static BluetoothAdapter Adapter;
	/**
	 * Written from Bluetooth callbacks and read from other threads, hence volatile; set by a
	 * connected headset device or an ACL connection, cleared by disconnects or an empty device
	 * list.
	 */
	public static volatile boolean headset;
	/**
	 * Proxy handed to onServiceConnected; btinfo asks for a new one only while this is null, and
	 * cleanup closes and clears it.
	 */
	static BluetoothHeadset mBluetoothHeadset;
	
	private static BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(final int profile,final BluetoothProfile proxy) {
			try {
				if (BluetoothHeadset.HEADSET == profile) {
					Log.d("BT", "Headsetconnect");
					mBluetoothHeadset = (BluetoothHeadset) proxy;
					final List<BluetoothDevice> devices = mBluetoothHeadset
							.getConnectedDevices();
					// An empty list clears headset even if an earlier ACL broadcast set it.
					if (devices.isEmpty()) {
						Log.d("BT", "No connected devices");
						headset=false;
					} else {
						for (final BluetoothDevice device : devices) {
							if (device != null) {
								final int deviceBTMajorClass = device
										.getBluetoothClass()
										.getMajorDeviceClass();
								Log.d(
										"BT",
										"ML dev class: "
												+ getBTMajorDeviceClass(deviceBTMajorClass));
								Log
										.d(
												"BT",
												"ML dev :" + device.getName()
														+ "\n"
														+ device.getAddress()
														+ "\n"
														+ device
																.getBondState()
														+ "\n"
														+ mBluetoothHeadset
																.isAudioConnected(device)
														+ "\n"
														+ mBluetoothHeadset
																.getConnectionState(device));
								headset=true;
							}
						}
					}
				} else {
					Log.e("BT", "NON-HEADSET:" + profile);
				}
			} catch (Exception e) {
				// Any exception while reading devices is logged and not rethrown, so the callback
				// itself never fails.
				Log.trace("BT", e);
			}
		}

		@Override
		public void onServiceDisconnected(final int profile) {
			if (BluetoothHeadset.HEADSET == profile) {
				Log.d("BT", "Headsetdisco?");
				headset=false;
			}
		}
	};

	/**
	 * Exceptions, such as unregistering a receiver that is not registered, are swallowed, so
	 * calling cleanup twice does no harm.
	 */
	public static void cleanup(final Context c) {
		try {
		if (Adapter != null && mBluetoothHeadset != null) {
			Log.e("BT", "CLOSE PROXY:");
			Adapter.closeProfileProxy(BluetoothHeadset.HEADSET,
					mBluetoothHeadset);
		}
		mBluetoothHeadset = null;
		c.unregisterReceiver(mReceiver);
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Registers the one receiver under five separate filters; every btinfo call runs this again.
	 */
	private static void setup(final Context c) {
		Log.e("BT", "BT SETUP");
			c.registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
		c.registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"));
		c.registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
		c.registerReceiver(mReceiver, new IntentFilter("android.media.SCO_AUDIO_STATE_CHANGED"));
		c.registerReceiver(mReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
	}
	
	
	/**
	 * Returns false when there is no adapter or it is disabled and true otherwise; true says
	 * nothing about a headset, which shows up later in headset. The receiver is registered before
	 * these checks, so cleanup is needed even after a false result.
	 */
	public static boolean btinfo(final Context context) {
		boolean ret=true;
		setup(context);
		if (Adapter == null)
			Adapter = BluetoothAdapter.getDefaultAdapter();
		if (Adapter == null) {
			Log.d("BT", "no addapter or not supported?");
			ret = false;
		} else if (!Adapter.isEnabled()) {
			Log.d("BT", "disabled?");
			ret = false;
		} else {
			Log.d("BT", "enabled? state:" + Adapter.getState());
			if (mBluetoothHeadset == null) {
				Adapter.getProfileProxy(context, mProfileListener,
						BluetoothProfile.HEADSET);
			}
			if (BluetoothAdapter.STATE_ON == Adapter.getState()) {
				Log.d("BT", "BT connected!");
				final Set<BluetoothDevice> pairedDevices = Adapter
						.getBondedDevices();
				Log.e("BT", "paired = " + pairedDevices.size());
				if (pairedDevices.size() > 0) {
					for (final BluetoothDevice device : pairedDevices) {
						final int deviceBTMajorClass = device
								.getBluetoothClass().getMajorDeviceClass();
						Log.d("BT", "dev class: "
								+ getBTMajorDeviceClass(deviceBTMajorClass));
						Log.d("BT", "dev :" + device.getName() + "\n"
								+ device.getAddress() + "\n"
								+ device.getBondState());
					}
				} else
					Log.d("BT", "nothing paired?");
			}
		}
		return ret;
	}

	/**
	 * Maps a BluetoothClass major device constant to a label used only in log lines; values not
	 * listed give unknown!.
	 */
	static String getBTMajorDeviceClass(final int major) {
		switch (major) {
		case android.bluetooth.BluetoothClass.Device.Major.COMPUTER:
			return "COMPUTER";
		case android.bluetooth.BluetoothClass.Device.Major.PHONE:
			return "PHONE";
		case android.bluetooth.BluetoothClass.Device.Major.NETWORKING:
			return "NETWORKING";
		case android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO:
			return "AUDIO_VIDEO";
		case android.bluetooth.BluetoothClass.Device.Major.PERIPHERAL:
			return "PERIPHERAL";
		case android.bluetooth.BluetoothClass.Device.Major.IMAGING:
			return "IMAGING";
		case android.bluetooth.BluetoothClass.Device.Major.WEARABLE:
			return "WEARABLE";
		case android.bluetooth.BluetoothClass.Device.Major.TOY:
			return "TOY";
		case android.bluetooth.BluetoothClass.Device.Major.HEALTH:
			return "HEALTH";
		case android.bluetooth.BluetoothClass.Device.Major.UNCATEGORIZED:
			return "UNCATEGORIZED";
		case android.bluetooth.BluetoothClass.Device.Major.MISC:
			return "MISC";
		default:
			return "unknown!";
		}
	}

	static {
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				Log.e("BT","BTR: "+action);
				// State 1 is AudioManager.SCO_AUDIO_STATE_CONNECTED; this separate branch only
				// logs and leaves headset alone.
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
					int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
					if (1 == state) 
						Log.e("BT"," CONNECTED?");
				}
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					Log.d("BT", "Dev found");
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					Log.d("BT", "BT Dev con");
					headset=true;
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
						.equals(action)) {
					headset=false;
					Log.d("BT", "BT disco req");
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					headset=false;
					Log.d("BT", "BT discoed");
				}
			}
		};
	}

	
	/* Turns Bluetooth SCO audio on, or stops it and resets the audio mode. */
	public static void btControl(final AudioManager am,boolean on) {
		// Gives the calling thread a Looper if it lacks one; Looper.prepare throws when called
		// twice on a thread, hence the check.
		if(Looper.myLooper() == null) {
			Looper.prepare();
		}
		try {
			// SCO routing is flagged on before the SCO link starts; turning off reverses the two
			// steps, then puts the audio mode back to MODE_NORMAL.
			if(on) {
				Log.d("BT","BT on?");
				am.setBluetoothScoOn(true);
				am.startBluetoothSco();
			} else {
				Log.d("BT","BT off?");
				am.stopBluetoothSco();
				am.setBluetoothScoOn(false);
				am.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			Log.trace("BT",e);
		}
	}
	
}
