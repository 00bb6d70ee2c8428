/*
 * Checks FindPhoneActivity starting from a phone set to vibrate at ring volume 2. While the
 * activity runs, the ringer is normal at the ring stream's maximum, the window turns the screen
 * on, and the brightness drops from full to 0.01 on a 500 ms tick. Every way of stopping must end
 * in the same state: the stop button, a stop after recreation, or the timeout after about a
 * minute. That state is a finishing activity, the saved ringer mode and volume restored, and
 * ACTION_STOP as the latest broadcast. Time is advanced by idling the main looper for given spans.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FindPhoneActivityTest {
	/**
	 * The audio service whose state quietPhone sets before each test and the assertions compare
	 * against afterwards.
	 */
	private AudioManager mAudio;

	/**
	 * Gives the default ringtone a known 3 s length so the shadow media player can play it. It
	 * then sets the vibrate-at-2 state that each test expects restored after the stop.
	 */
	@Before
	public void quietPhone() {
		// The phone's default ringtone, three seconds long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Fixture.app(), Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		mAudio = (AudioManager) Fixture.app().getSystemService(Context.AUDIO_SERVICE);
		mAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		mAudio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
	}

	/**
	 * The end state shared by all three stop paths; the broadcast check looks only at the last
	 * intent sent.
	 */
	private void assertRestoredAndStopBroadcast(FindPhoneActivity a) {
		assertTrue(a.isFinishing());
		assertEquals(2, mAudio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, mAudio.getRingerMode());
		List<Intent> sent = shadowOf(Fixture.app()).getBroadcastIntents();
		assertEquals(FindPhoneActivity.ACTION_STOP, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void ringsLoudAndBlinksUntilStopRestoresTheRinger() {
		FindPhoneActivity a = Robolectric.setupActivity(FindPhoneActivity.class);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_RING), mAudio.getStreamVolume(AudioManager.STREAM_RING));
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		// Starts at full brightness; after 500 ms of looper time the first tick has dimmed it to
		// 0.01.
		assertEquals(1f, lp.screenBrightness, 0f);
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0f);
		a.findViewById(R.id.btn_StopRing).performClick();
		// A second press on stop must not spoil the restore: volume 2 and vibrate are still
		// expected afterwards.
		a.findViewById(R.id.btn_StopRing).performClick();
		assertRestoredAndStopBroadcast(a);
	}

	@Test
	public void rotationRingsOnInTheNewScreenAndStopRestoresTheFirstVolume() {
		ActivityController<FindPhoneActivity> controller = Robolectric.buildActivity(FindPhoneActivity.class).setup();
		FindPhoneActivity old = controller.get();
		// After recreation, the old instance's tick no longer runs, so it stays at brightness 1,
		// and the new instance dims instead.
		controller.recreate();
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(1f, old.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0.01f, controller.get().getWindow().getAttributes().screenBrightness, 0f);
		// Stop in the new instance must restore volume 2, the value from before ringing began, and
		// not the maximum the ringing had already set.
		controller.get().findViewById(R.id.btn_StopRing).performClick();
		assertRestoredAndStopBroadcast(controller.get());
	}

	@Test
	public void stopsByItselfAfterOneMinute() {
		FindPhoneActivity a = Robolectric.setupActivity(FindPhoneActivity.class);
		// 120 ticks, each posted 500 ms after the last one ran: a little over a minute.
		ShadowLooper.idleMainLooper(59000, MILLISECONDS);
		assertFalse(a.isFinishing());
		// At 59 s the activity is still running; 4 s more pass the last tick, and it stops by
		// itself.
		ShadowLooper.idleMainLooper(4000, MILLISECONDS);
		assertRestoredAndStopBroadcast(a);
	}
}
