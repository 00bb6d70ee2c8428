/*
 * Runs as a sticky background service that turns key packets from a Bluetooth speed-dial device
 * into phone actions. Raw packets arrive in handleMessage as the Handler.Callback given to
 * BtThread, and the current call state picks the action: dial a stored contact, start an emergency
 * call with SMS alerts, open the find-phone screen, hang up, or mark a ringing call. Broadcasts
 * come back through SpeedDialSrvReceiver into phoneStateChanged, speechCompleted,
 * findMyPhoneStopped and the TTS create/shutdown methods. The boolean fields carry one call's
 * context across these callbacks; for example, mDoOutgoingCall is set when dialing, drives the
 * speakerphone on OFFHOOK and is cleared on IDLE.
 */
package com.pelrelio.btsdc.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelrelio.btsdc.DbOpenHelper;
import com.pelrelio.btsdc.FindPhoneActivity;
import com.pelrelio.btsdc.KeyFunctions;
import com.pelrelio.btsdc.R;
import com.pelrelio.btsdc.SpeedDialPreferences;
import com.pelrelio.btsdc.Util;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedDialService extends Service implements Handler.Callback, LocationListener {
	public static final String TAG = "SpeedDialService";
	public static final String SERVICE = "ACECAD SD Service";
	private BtThread mBtThread;
	private SpeedDialSrvReceiver mReceiver;
	private SharedPreferences mSpeedDialPrefs;
	private String mPhoneNumber;
	private TextToSpeech mTts;
	private Timer mTimer;
	private Timer mGetLocTimer;
	/**
	 * Recipients read for the last emergency key press. Slot 0 is called and slots 1 to 5 get the
	 * SMS. Empty slots stay null.
	 */
	private String[] mEmergencyPhones;
	private SharedPreferences mEmergencyPrefs;

	private boolean mDoOutgoingCall;
	private boolean mDoEmergencyCall;
	private boolean mTtsActivated;
	private boolean mTtsReady;
	private boolean mFindPhoneActivated;
	/**
	 * Set while a call rings and the device key is pressed. It is consumed when the device's ACL
	 * link drops.
	 */
	private boolean mWillBeAnsweredByHfp;
	/**
	 * Set when the device disconnected before the flagged ringing call went offhook.
	 * phoneStateChanged turns the speaker on at OFFHOOK.
	 */
	private boolean mSd1HasDisconnected;
	private boolean mActivateSpeakerphoneByApp;
	/**
	 * Voice-call volume saved before an emergency call raised it to maximum. -1 means nothing to
	 * restore.
	 */
	private int mVoiceCallStreamVolume = -1;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		mReceiver = new SpeedDialSrvReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
		filter.addAction(FindPhoneActivity.ACTION_STOP);
		filter.addAction(SpeedDialPreferences.ACTION_SAY_NAME_CHANGED);
		registerReceiver(mReceiver, filter);

		mDoOutgoingCall = false;
		mDoEmergencyCall = false;
		mTtsActivated = false;
		mTtsReady = false;
		mFindPhoneActivated = false;
		mWillBeAnsweredByHfp = false;
		mSd1HasDisconnected = false;
		mActivateSpeakerphoneByApp = false;
		// With readAgain false, defaults from the XML are applied only if they have not been
		// applied before, so user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		mSpeedDialPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEmergencyPrefs = getSharedPreferences("EMERGENCY_PREFS",
				Context.MODE_PRIVATE);
		// TTS exists only while SAY_NAME is on. Later toggles arrive as ACTION_SAY_NAME_CHANGED
		// broadcasts.
		if (mSpeedDialPrefs.getBoolean("SAY_NAME", false)) {
			createTts();
		}
	}

	public void createTts() {
		Log.d(TAG, "createTts()");
		mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Initialisation is asynchronous, so handleMessage speaks only after this callback
				// reports success.
				mTtsReady = (status == TextToSpeech.SUCCESS);
			}
		});
	}

	public void shutdownTts() {
		Log.d(TAG, "shutdownTts()");
		// Cleared first so that handleMessage, which tests mTtsReady before calling speak, never
		// reaches the nulled engine.
		mTtsReady = false;
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		unregisterReceiver(mReceiver);
		if (mBtThread != null && mBtThread.isAlive()) {
			mBtThread.close();
		}
		if (mTts != null) {
			mTts.shutdown();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		if (intent != null) {
			int callState = Util.getCallState(this);

			String aclState = intent
					.getStringExtra("ACL_STATE");
			// Restart caused by the device's link dropping. It only matters if a ringing call was
			// flagged for hands-free answering. If that call is already offhook, the speaker is
			// scheduled now; otherwise the flag waits for OFFHOOK.
			if (aclState != null
					&& BluetoothDevice.ACTION_ACL_DISCONNECTED
							.equals(aclState)) {
				Log.d(TAG, "Service start by ACL_DISCONNECTED from SD1");
				if (mWillBeAnsweredByHfp) {
					mWillBeAnsweredByHfp = false;
					if (TelephonyManager.CALL_STATE_OFFHOOK == callState) {
						scheduleSpeakerphoneOn();
					} else {
						mSd1HasDisconnected = true;
					}
				}
			} else {
				// One reader thread at a time. A start command with a live thread only resends the
				// key config.
				if (mBtThread != null && mBtThread.isAlive()) {
					Log.d(TAG, "BtThread is alive");
				} else {
					Log.d(TAG, "new BtThread()");
					mBtThread = new BtThread(
							getString(R.string.service_name), this);
					mBtThread.start();
				}

				// send KEY_CONFIG
				if (TelephonyManager.CALL_STATE_OFFHOOK == callState) {
					callState = TelephonyManager.CALL_STATE_IDLE;
				}
				byte[] keyConfig = getKeyConfigStream();
				// Byte 11 sits between the checksum byte and the ';' terminator.
				keyConfig[11] = (byte) callState;
				mBtThread.setKeyConfigStream(keyConfig);
			}
		}

		return START_STICKY;
	}

	private byte[] getKeyConfigStream() {
		final byte[] KEY_CONFIG_STREAM = { 'S', 'D', '1', '<', '%', 0, 0,
				0, 0, 0, '%', 0, ';' };
		final int IDX_CHK_SUM = 10;
		final int IDX_KEY1 = 5;

		// Copied so the template stays untouched. Key bytes go into slots 5 to 9, so the layout
		// holds at most five config bytes.
		byte[] stream = new byte[KEY_CONFIG_STREAM.length];
		byte[] configs = Util.getKeyConfigs(this, mSpeedDialPrefs);

		System.arraycopy(KEY_CONFIG_STREAM, 0, stream, 0,
				KEY_CONFIG_STREAM.length);
		for (int i = 0; i < configs.length; i++) {
			stream[IDX_KEY1 + i] = configs[i];
			// The checksum starts at '%' (0x25) and adds each key byte with byte wraparound. For
			// example, keys 1,2,3,4,5 give 0x25+15 = 0x34.
			stream[IDX_CHK_SUM] += stream[IDX_KEY1 + i];
		}

		return stream;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reaches the hidden getITelephony through reflection and asks it to end the call. Any failure
	 * is only logged.
	 */
	private void sd1EndCall() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		try {
			Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
					(Class[]) null);
			getITelephonyMethod.setAccessible(true);
			ITelephony telephonyService = (ITelephony) getITelephonyMethod
					.invoke(tm, (Object[]) null);
			boolean res = telephonyService.endCall();
			Log.d(TAG, "SD1 endCall = " + res);
		} catch (Exception e) {
			Log.e(TAG, "SD1 endCall Exception: ", e);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		byte[] speedDialData = (byte[]) msg.obj;
		// Prints bytes 0-4 and 8-13 as text and bytes 5-7 as hex, so the packet must hold at least
		// 14 bytes.
		Log.d(TAG, String.format("%s[%h][%h][%h]%s", new String(
				speedDialData, 0, 5), speedDialData[5] & 0xFF,
				speedDialData[6] & 0xFF, speedDialData[7] & 0xFF, new String(
						speedDialData, 8, 6)));

		HashMap<String, Object> parsedData = Util
				.parseSpeedDialData(speedDialData);
		// Packets that fail to parse are ignored.
		if (parsedData != null) {
			int voltage = (Integer) parsedData.get("BATTERY_VOLTAGE");
			int iconId = Util.getBatteryIconResourceId(voltage);
			SharedPreferences batteryPrefs = getSharedPreferences("BATTERY",
					Context.MODE_PRIVATE);
			int curIconId = batteryPrefs.getInt("BATT_ICON_ID",
					R.drawable.batt_full);
			// Writes the battery icon only when the voltage maps to a different icon.
			if (curIconId != iconId) {
				SharedPreferences.Editor editor = batteryPrefs.edit();
				editor.putInt("BATT_ICON_ID", iconId);
				editor.commit();
			}

			int callState = Util.getCallState(this);
			// Idle: the key selects an action. Offhook: any key hangs up. Ringing: the call is
			// marked for hands-free answering.
			if (callState == TelephonyManager.CALL_STATE_IDLE) {
				DbOpenHelper helper = new DbOpenHelper(this);
				SQLiteDatabase db = helper.getReadableDatabase();

				char key = (Character) parsedData.get("KEY_NUMBER");
				Log.d(TAG, "The button number is " + key);

				// Key '0' reads up to six emergency rows. Row 1 is dialed and rows 2-6 receive the
				// alert SMS.
				if (key == '0') {
					final String[] columns = { "_id", "contact_id", "phone_id", };
					Cursor c = db.query("emergency",
							columns, null, null, null, null, null);
					if (c.moveToFirst()) {
						mEmergencyPhones = new String[6];
						for (int i = 0; i < 6; i++) {
							HashMap<String, Object> contactData = Util
									.getContactData(this, c);
							if (contactData.containsKey("Data")) {
								mEmergencyPhones[i] = contactData.get("Data")
										.toString();
							}
							if (!c.moveToNext()) {
								break;
							}
						}
						
						// The call and the emergency flags depend only on the first row having a
						// number. mDoEmergencyCall makes speakerphoneOn apply the MAX_VOLUME rule.
						if (mEmergencyPhones[0] != null) {
							Util.call(this, mEmergencyPhones[0]);
							mDoOutgoingCall = true;
							mDoEmergencyCall = true;
						}						
						
						// the other emergency contacts get an SMS with the location
						for (int i = 1; i < 6; i++) {							
							if (mEmergencyPhones[i] != null) {
								final LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								// Drops any earlier registration. With time and distance at 0, the
								// first fix from either provider wins, because onLocationChanged
								// removes updates.
								locMan.removeUpdates(this);
								if (locMan.getProvider(LocationManager.GPS_PROVIDER) != null && locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
									locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
								}
								if (locMan.getProvider(LocationManager.NETWORK_PROVIDER) != null && locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
								}
								
								// Only one fallback timer may be pending, so a repeated press
								// cannot send the plain SMS twice.
								if (mGetLocTimer != null) {
									mGetLocTimer.cancel();
								}

								mGetLocTimer = new Timer(true);
								// If no fix arrives within 60 s, the SMS goes out without
								// coordinates and location updates end. onLocationChanged cancels
								// this timer when a fix comes first.
								mGetLocTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										sendMessageWithoutCoordinate();
										locMan.removeUpdates(SpeedDialService.this);
										mGetLocTimer.cancel();
										mGetLocTimer = null;
									}
								}, 60000L);
								
								break;
							}
						}
					}
					c.close();
				} else if (key == '9'
						&& KeyFunctions.FIND_PHONE.name()
								.equals(Util
										.getFormalKeyFunctionName(
												mSpeedDialPrefs
														.getString(
																"KEY9_FUNCTION",
																KeyFunctions.SPEED_DIAL
																		.name()),
												getResources()))) {
					// Guards against launching the screen again until FindPhoneActivity broadcasts
					// ACTION_STOP. Key '9' with any other configured function falls through to
					// speed dial.
					if (!mFindPhoneActivated) {
						Intent intent = new Intent(this,
								FindPhoneActivity.class);
						// A new task is needed to start an activity from a service context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						mFindPhoneActivated = true;
					}
				} else {
					String selection = "_id=?";
					// A row's _id equals the key character; for example, key '3' queries _id "3".
					String[] selectionArgs = { String.valueOf(key) };
					final String[] columns = { "_id", "contact_id", "phone_id", };
					Cursor c = db.query("speed_dial", columns,
							selection, selectionArgs, null, null, null);
					if (c.moveToFirst()) {
						HashMap<String, Object> contactData = Util
								.getContactData(this, c);
						// Only rows linked to a real contact (ContactId > 0) are dialed.
						if (((Integer) contactData.get("ContactId")) > 0) {
							String name = contactData.get("Name").toString();
							String label = contactData.get("TypeLabel")
									.toString();
							mPhoneNumber = contactData.get("Data").toString();
							Log.i(TAG, name + " " + label + mPhoneNumber);

							// With speech ready, it announces "call" plus the name and leaves
							// dialing to speechCompleted. Otherwise it dials at once.
							if (mSpeedDialPrefs.getBoolean("SAY_NAME", false)
									&& mTtsReady) {
								mTts.speak(getString(R.string.call),
										TextToSpeech.QUEUE_FLUSH, null);
								mTts.speak(name, TextToSpeech.QUEUE_ADD, null);
								mTtsActivated = true;
							} else {
								Util.call(this, mPhoneNumber);
							}
							// Set in both branches so the OFFHOOK and IDLE handling applies to
							// either path.
							mDoOutgoingCall = true;
						}
					}
					c.close();
				}

				db.close();
			} else if (TelephonyManager.CALL_STATE_OFFHOOK == callState) {
				sd1EndCall();
			} else if (TelephonyManager.CALL_STATE_RINGING == callState) {
				mWillBeAnsweredByHfp = true;
			}
		}
		return true;
	}

	private void scheduleSpeakerphoneOn() {
		// Waits 1000 ms, or 1500 ms on API 10 and below, before switching the speaker.
		int delay = 1000;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) // < Android 3.0
		{
			delay += 500;
		}

		// mTimer is shared with speechCompleted, so scheduling here cancels a pending post-speech
		// dial, and the reverse also holds.
		if (mTimer != null) {
			mTimer.cancel();
		}

		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				speakerphoneOn();
				// Ends the timer thread after its single run.
				mTimer.cancel();
				mTimer = null;
			}
		}, delay);
	}

	/**
	 * Returns true only if it turned the speaker on. Nothing changes while a headset is connected.
	 * Emergency calls need MAX_VOLUME; other calls need SPEAKER_ON_FOR_SPEED_DIAL.
	 */
	private boolean speakerphoneOn() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean connectedHS = Util.hasHeadset(am);
		Log.d(TAG, "Headset connected = " + connectedHS);
		if (!connectedHS) {
			if (mDoEmergencyCall) {
				if (mEmergencyPrefs.getBoolean(
						"MAX_VOLUME", false)) {
					Log.d(TAG, "Activate Speaker");
					am.setSpeakerphoneOn(true);
					mActivateSpeakerphoneByApp = true;
					
					// Saved so the IDLE branch of phoneStateChanged can restore it.
					mVoiceCallStreamVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
					
					return true;
				}
			} else if (mSpeedDialPrefs.getBoolean(
					"SPEAKER_ON_FOR_SPEED_DIAL", false)) {
				Log.d(TAG, "Activate Speakerphone");
				am.setSpeakerphoneOn(true);
				mActivateSpeakerphoneByApp = true;
				return true;
			}
		}
		return false;
	}

	public void phoneStateChanged(String state) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Calls placed from a key press. OFFHOOK schedules the speaker, and IDLE resets the
		// speaker, the flags and the saved volume.
		if (mDoOutgoingCall) {
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				scheduleSpeakerphoneOn();
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				mDoOutgoingCall = false;
				am.setSpeakerphoneOn(false);

				if (mDoEmergencyCall) {
					mDoEmergencyCall = false;
					
					if (mVoiceCallStreamVolume != -1) {
						am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mVoiceCallStreamVolume, AudioManager.FLAG_SHOW_UI);						
						mVoiceCallStreamVolume = -1;
					}
				}
			}
		} else {
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// Other calls turn the speaker off only if the app turned it on.
				if (mActivateSpeakerphoneByApp) {
					mActivateSpeakerphoneByApp = false;
					am.setSpeakerphoneOn(false);
				}
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				if (mSd1HasDisconnected) {
					mSd1HasDisconnected = false;

					// for incoming call when Bluetooth disconnected from SD1
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						speakerphoneOn();
					} else {
						scheduleSpeakerphoneOn();
					}
				}
			}
		}

	}

	public void speechCompleted() {
		// Completion broadcasts from any speech are ignored unless a speed-dial announcement set
		// this flag. The dial follows one second later.
		if (mTtsActivated) {
			mTtsActivated = false;

			if (mTimer != null) {
				mTimer.cancel();
			}

			mTimer = new Timer(true);
			final Context service = this;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Util.call(service, mPhoneNumber);
					mTimer.cancel();
					mTimer = null;
				}
			}, 1000);
		}
	}

	public void findMyPhoneStopped() {
		mFindPhoneActivated = false;
	}
	
	private void sendMessageWithoutCoordinate() {
		// Plain SMS to slots 1-5, used when no fix arrived within the timer delay.
		String emergencyMsg = mEmergencyPrefs.getString("EMERGENCY_MESSAGE", getString(R.string.default_emergency_message));
		SmsManager sm = SmsManager.getDefault();
		for (int i = 1; i < 6; i++) {							
			if (mEmergencyPhones[i] != null) {
				sm.sendTextMessage(mEmergencyPhones[i], null, emergencyMsg, null, null);
				Log.d(TAG, "send message without coordinate to " + mEmergencyPhones[i]);
			}
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Cancelling the fallback and stopping updates means each press produces at most one alert
		// SMS, with or without coordinates.
		if (mGetLocTimer != null) {
			mGetLocTimer.cancel();
			mGetLocTimer = null;
		}
		LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMan.removeUpdates(this);
		
		String coordinateFormat = getString(R.string.coordinate_format);
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		float accuracy_meter = loc.getAccuracy();
		// The hemisphere letter comes from the sign and the value is absolute; for example,
		// latitude -33.5 becomes 'S' 33.5. Accuracy is given in metres and in feet (×3.28).
		String posMsg = String.format(coordinateFormat, (latitude>=0)?'N':'S', Math.abs(latitude), (longitude>=0)?'E':'W', Math.abs(longitude), accuracy_meter, accuracy_meter*3.28f);
		
		String emergencyMsg = mEmergencyPrefs.getString("EMERGENCY_MESSAGE", getString(R.string.default_emergency_message));
		SmsManager sm = SmsManager.getDefault();
		
		String sendMsg = emergencyMsg.concat(posMsg);
		// Split into parts because the message plus coordinates can exceed one SMS.
		ArrayList<String> msgParts = sm.divideMessage(sendMsg);
		for (int i = 1; i < 6; i++) {							
			if (mEmergencyPhones[i] != null) {
				sm.sendMultipartTextMessage(mEmergencyPhones[i], null, msgParts, null, null);
				Log.d(TAG, "send message with coordinate to " + mEmergencyPhones[i]);
			}
		}	
		Log.d(TAG, "Provider is " + loc.getProvider());
		Log.d(TAG, sendMsg);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, provider + " Disabled");		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, provider + " Enabled");		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, "onStatusChanged(): " + provider + "= " + status);
	}
}
