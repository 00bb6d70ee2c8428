/*
 * Runs SpeedDialService under Robolectric with an SD1 bonded and plays the SD1's side of the
 * Bluetooth link. The test connects to the service's RFCOMM server socket, reads the key
 * configuration the service writes, then writes a reply frame. The service's reactions are checked
 * through started activities and services, broadcasts, sent SMS, spoken text and audio state.
 * Intents for receivers the service registered go through deliver, with the service as context.
 * The Bluetooth thread and timers run off the main thread, so results are polled with await and
 * the main looper is drained afterwards.
 */
package com.pelrelio.btsdc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.pelrelio.btsdc.FindPhoneActivity;
import com.pelrelio.btsdc.R;
import com.pelrelio.btsdc.SpeedDialActivity;
import com.pelrelio.btsdc.SpeedDialPreferences;
import com.pelrelio.btsdc.Fixture;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialServiceTest {
	private Application mApp;
	private BluetoothDevice mSd1;
	/**
	 * Set by start; exchange, deliver and the audio checks use it, so start must run first in each
	 * test.
	 */
	private SpeedDialService mService;

	@Before
	public void pairSd1() {
		mApp = Fixture.app();
		mSd1 = Fixture.pairSd1();
	}

	private void setting(String key, Object value) {
		// Writes to the default preferences the service reads; Boolean values are stored as
		// booleans, and anything else is cast to String.
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	private void start() {
		// Runs onCreate and then onStartCommand with start id 1, as for a first start.
		mService = Robolectric.buildService(SpeedDialService.class, new Intent()).create().startCommand(0, 1).get();
	}

	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		// sendBroadcast only queues the intent; idling the main looper runs the manifest and
		// registered receivers.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Hands intent to the receiver the service registered, with the service as its context as
	 * Android does; Robolectric would hand it a ContextImpl.
	 */
	private void deliver(Intent intent) {
		// Only SpeedDialSrvReceiver instances whose filter lists the action are called, directly
		// and in the calling thread.
		for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof SpeedDialSrvReceiver && w.intentFilter.hasAction(intent.getAction()))
				w.broadcastReceiver.onReceive(mService, intent);
	}

	private void phoneState(String state) {
		deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** Waits up to seconds for what a background thread delivers. */
	private static <T> T await(int seconds, Supplier<T> what) throws InterruptedException {
		// Polls every 10 ms and returns null if nothing arrived by the deadline, so the caller's
		// assertion fails on null.
		long end = System.currentTimeMillis() + seconds * 1000L;
		T got;
		while ((got = what.get()) == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return got;
	}

	/** The SD1's 14-byte reply: key bits, checksum, voltage digits, transfer result. */
	public static byte[] reply(int key, String volts, char result) {
		// The text fixes the 14-byte length when three voltage digits are given. Bytes 5, 6 and 7
		// are placeholders overwritten below, and byte 12 is the result.
		byte[] f = ("SD1>#...v" + volts + result + ";").getBytes(StandardCharsets.ISO_8859_1);
		// The key goes in as a 16-bit mask split over two bytes: key 3 gives 0x08 and 0, and key 9
		// gives 0 and 2.
		f[5] = (byte) (1 << key);
		f[6] = (byte) ((1 << key) >> 8);
		// The checksum is byte 5 plus 35 plus byte 6, cut to a byte. For key 3 that is 8 + 35 + 0
		// = 43, so bad[7]++ makes it fail.
		f[7] = (byte) (f[5] + 35 + f[6]);
		return f;
	}

	/**
	 * The SD1 connects to the service's RFCOMM server, reads the key config, sends the reply and
	 * reads the config again after an 'N'; the service then handles the reply. Returns the config.
	 */
	private byte[] exchange(byte[] reply) throws Exception {
		// Lets posts queued by onCreate and onStartCommand run so the Bluetooth thread gets going.
		ShadowLooper.idleMainLooper();
		// Reaches into private fields by name, so these strings must match the service classes.
		BtThread thread = ReflectionHelpers.getField(mService, "mBtThread");
		// The server socket is opened on the Bluetooth thread, so the test waits up to 5 s for it
		// to appear.
		BluetoothServerSocket server = await(5, () -> ReflectionHelpers.getField(thread, "mBtServSocket"));
		BluetoothSocket socket = shadowOf(server).deviceConnected(mSd1);
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] config = new byte[13];
		// On connect, the service writes the 13-byte configuration before reading the reply.
		in.readFully(config);
		shadowOf(socket).getInputStreamFeeder().write(reply);
		// After an 'N' result, the service sends the same configuration again; the test reads it
		// and compares.
		if (reply[12] == 'N') {
			byte[] again = new byte[13];
			in.readFully(again);
			assertArrayEquals(config, again);
		}
		// Waits until the background thread has posted work to the main looper, then runs it. A
		// reply that posts nothing makes this wait the full 5 s.
		await(5, () -> shadowOf(Looper.getMainLooper()).isIdle() ? null : true);
		ShadowLooper.idleMainLooper();
		return config;
	}

	/**
	 * Each call removes the activity it returns, so consecutive calls see successive starts, or
	 * null.
	 */
	private Intent nextActivity() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void receiverStartsTheServiceForAnSd1AndStopsItWithBluetooth() {
		// Bluetooth turning on starts the service, and turning off stops it.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(SpeedDialService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(SpeedDialService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("Car Kit");
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		// An ACL connect from a device not named as the SD1 starts nothing. The SD1's connect
		// starts the service with ACL_STATE set to the action.
		assertNull(shadowOf(mApp).getNextStartedService());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mSd1));
		assertEquals(BluetoothDevice.ACTION_ACL_CONNECTED, shadowOf(mApp).getNextStartedService().getStringExtra("ACL_STATE"));

		broadcast(new Intent(SpeedDialActivity.ACTION_ACTIVATE_ACECAD_SD_SERVICE));
		assertEquals(SpeedDialService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void keyConfigIsSentAgainOnNAndTheVoltageSetsTheBatteryIcon() throws Exception {
		setting("KEY9_FUNCTION", mApp.getString(R.string.find_phone));
		start();
		byte[] config = exchange(reply(1, "225", 'N'));
		// The configuration begins "SD1<%", carries the five bytes of getKeyConfigs in positions 5
		// to 9 (here 0x30 last, for find phone on key 9), and ends with ';'.
		assertArrayEquals(new byte[] { 'S', 'D', '1', '<', '%', 0, 0, 0, 0, 0x30, '%' + 0x30, 0, ';' }, config);
		// A reported voltage of 225 is stored as the batt_1 icon in the BATTERY preferences.
		assertEquals(R.drawable.batt_1, mApp.getSharedPreferences("BATTERY", 0).getInt("BATT_ICON_ID", 0));
	}

	@Test
	public void speedDialKeyCallsItsSlotButNotOnABadChecksumOrAnEmptySlot() throws Exception {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.fill("speed_dial", 3, 5, 51);
		start();
		byte[] bad = reply(3, "265", 'A');
		bad[7]++;
		exchange(bad);
		// The bad checksum is dropped, and key 4 has an empty slot; nextActivity then shows that
		// neither started a call.
		exchange(reply(4, "265", 'A'));
		assertNull(nextActivity());
		exchange(reply(3, "265", 'A'));
		// Key bit 3 calls speed_dial slot 3, so the key number and the slot number are the same.
		assertEquals("tel:555-0101", nextActivity().getDataString());
	}

	@Test
	public void sayNameSpeaksTheNameThenCallsASecondAfterTheQueueCompletes() throws Exception {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.fill("speed_dial", 3, 5, 51);
		setting("SAY_NAME", true);
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The service's init listener has to receive SUCCESS before it will speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		exchange(reply(3, "265", 'A'));
		// The call word and the name are queued as two utterances, and no call is placed yet.
		assertEquals(Arrays.asList(mApp.getString(R.string.call), "Ann"), shadowOf(tts).getSpokenTextList());
		assertNull(nextActivity());
		deliver(new Intent(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED));
		// The call starts only after the queue-completed intent, on a delay, so it is polled for
		// up to 3 s.
		assertEquals("tel:555-0101", await(3, this::nextActivity).getDataString());
	}

	@Test
	public void emergencyKeyCallsTheFirstContactAndTextsTheOthersWhereThePhoneIs() throws Exception {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.addPhone(6, 61, "Bob", "555-0202", Phone.TYPE_HOME);
		Fixture.fill("emergency", 1, 5, 51);
		Fixture.fill("emergency", 3, 6, 61);
		// The phone's SMS subscription, which divideMessage asks the telephony service for.
		ShadowServiceManager.addBinderService("isms", ISms.class, new IInterface() {
			@Override
			public IBinder asBinder() {
				return null;
			}

			@SuppressWarnings("unused")
			public int getPreferredSmsSubscription() {
				return 1;
			}
		});
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so the service has a provider to ask for a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start();
		exchange(reply(0, "265", 'A'));
		// Slot 1, the first filled emergency slot, is called at once. The later slot is texted
		// only once a fix comes.
		assertEquals("tel:555-0101", nextActivity().getDataString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.5);
		fix.setLongitude(151.25);
		fix.setAccuracy(10);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("555-0202", sms.getDestinationAddress());
		// The fix is appended with hemisphere letters, six decimals, and the accuracy in metres
		// and in feet: 10 m gives 33 ft. The message is long enough to go as multipart.
		assertEquals(mApp.getString(R.string.default_emergency_message)
				+ " My location: S 33.500000, E 151.250000 (within 10 m / 33 ft)", String.join("", sms.getParts()));
	}

	@Test
	public void emergencyTextGoesWithoutCoordinatesWhenNoFixComesInAMinute() throws Exception {
		Fixture.addPhone(6, 61, "Bob", "555-0202", Phone.TYPE_HOME);
		Fixture.fill("emergency", 2, 6, 61);
		start();
		exchange(reply(0, "265", 'A'));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// With no provider enabled, no fix comes. After about a minute the plain default message
		// goes as a single text, so the wait is 65 s.
		assertEquals(mApp.getString(R.string.default_emergency_message), await(65, sms::getLastSentTextMessageParams).getText());
		assertEquals("555-0202", sms.getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void findPhoneKeyStartsFindPhoneOnceUntilItStops() throws Exception {
		setting("KEY9_FUNCTION", mApp.getString(R.string.find_phone));
		start();
		exchange(reply(9, "265", 'A'));
		assertEquals(FindPhoneActivity.class.getName(), nextActivity().getComponent().getClassName());
		// A second find-phone press while the activity is running starts nothing.
		exchange(reply(9, "265", 'A'));
		assertNull(nextActivity());
		// ACTION_STOP lets the next press start it again.
		deliver(new Intent(FindPhoneActivity.ACTION_STOP));
		exchange(reply(9, "265", 'A'));
		assertNotNull(nextActivity());
	}

	@Test
	public void speakerGoesOnForACallAnsweredAfterTheSd1LeftAndForEmergencyAtMaxVolume() throws Exception {
		setting("SPEAKER_ON_FOR_SPEED_DIAL", true);
		start();
		AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
		// The call is ringing when the key is pressed. The SD1 then disconnects, through an
		// ACL_STATE start command, before the call is answered.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		exchange(reply(1, "265", 'A'));
		mService.onStartCommand(new Intent().putExtra("ACL_STATE", BluetoothDevice.ACTION_ACL_DISCONNECTED), 0, 2);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Answering, seen as OFFHOOK, turns the speaker on, and IDLE turns it off.
		assertTrue(am.isSpeakerphoneOn());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(am.isSpeakerphoneOn());

		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.fill("emergency", 1, 5, 51);
		// MAX_VOLUME and an idle phone, so the emergency key places a call that should go to the
		// speaker at the voice-call maximum.
		mApp.getSharedPreferences("EMERGENCY_PREFS", 0).edit().putBoolean("MAX_VOLUME", true).commit();
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		exchange(reply(0, "265", 'A'));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// The timer thread turns the speaker on before it raises the volume: wait for both.
		Integer max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		assertEquals(max, await(3, () -> am.isSpeakerphoneOn() && am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == max ? max : null));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(am.isSpeakerphoneOn());
		// After the call, the voice-call volume goes back to the 2 set before the emergency.
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void sayNameSettingCreatesOrShutsDownTheSpeech() {
		start();
		// Turning say-name on creates a speech engine, and turning it off shuts that same engine
		// down.
		deliver(new Intent(SpeedDialPreferences.ACTION_SAY_NAME_CHANGED).putExtra("ACTIVATE_TTS", true));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		deliver(new Intent(SpeedDialPreferences.ACTION_SAY_NAME_CHANGED).putExtra("ACTIVATE_TTS", false));
		assertTrue(shadowOf(tts).isShutdown());
	}
}
