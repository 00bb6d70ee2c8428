package com.pelrelio.btsdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class FindPhoneActivity extends Activity {
	public static final String TAG = "FindPhoneActivity";
	
	private Ringtone mRingtone;
	public static final String ACTION_STOP = "com.pelrelio.btsdc.FindPhoneActivity.ACTION_STOP";
	private int mPreviousVolume, mPreviousRingerMode;
	private Handler mHandler;
	private Runnable mToggleBrightness;
	private int m500msCnt;
	/**
	 * Counts 500 ms ticks: 120 ticks make one minute.
	 */
	private final int ONE_MINUTE = 2*60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate())");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_phone);

		Button btn = findViewById(R.id.btn_StopRing);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Window window = getWindow();
		final WindowManager.LayoutParams lp = window.getAttributes();
		// Full brightness, and the flags let the window show and turn the screen on over the lock
		// screen.
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		lp.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		window.setAttributes(lp);
		// Every 500 ms: keep ringing and blink the screen until stopped or time runs out
		mToggleBrightness = new Runnable() {
			@Override
			public void run() {
				if(mRingtone != null){
					// Finishing after the time limit ends ringing and brightness toggling.
					if(++m500msCnt >= ONE_MINUTE){
						finish();
					}else{
						// A ringtone may stop at its end; it is restarted so ringing goes on for
						// the whole time.
						if(!mRingtone.isPlaying()){
							Log.i(TAG, "play again");
							mRingtone.play();
						}
						// Switching between 1.0 and 0.01 makes the screen blink every 500 ms.
						lp.screenBrightness = (lp.screenBrightness==1f)?0.01f:1f;			
						window.setAttributes(lp);
						mHandler.postDelayed(this, 500);						
					}
				}
			}
		};

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The ringer mode is saved before forcing normal mode so finish() can restore it. A screen
		// recreated while ringing takes both values from the one it replaces.
		mPreviousRingerMode = (savedInstanceState == null) ? am.getRingerMode() :
				savedInstanceState.getInt("PREVIOUS_RINGER_MODE");
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// The volume is read before raising it to the maximum, for restoring later.
		mPreviousVolume = (savedInstanceState == null) ? am.getStreamVolume(AudioManager.STREAM_RING) :
				savedInstanceState.getInt("PREVIOUS_VOLUME");
		Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(this, alertSound);
		mRingtone.play();
		final int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		am.setStreamVolume(AudioManager.STREAM_RING, maxVol, 
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		mHandler = new Handler();
		mHandler.postDelayed(mToggleBrightness, 500);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Destroyed without finish(), e.g. on rotation: the new screen rings on in its place.
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
			mHandler.removeCallbacks(mToggleBrightness);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PREVIOUS_RINGER_MODE", mPreviousRingerMode);
		outState.putInt("PREVIOUS_VOLUME", mPreviousVolume);
	}

	@Override
	public void finish(){
		Log.d(TAG, "finish()");
		super.finish();
		// Ringing stops here, once; a null mRingtone also stops a pending tick, and a second
		// finish(), e.g. from a double tap on Stop, finds it already stopped.
		if (mRingtone == null)
			return;
		mRingtone.stop();
		mRingtone = null;
		mHandler.removeCallbacks(mToggleBrightness);
		Log.i(TAG, "stop ring");
		// A brightness of -1 hands control back to the system setting.
		getWindow().getAttributes().screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;	
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, mPreviousVolume, AudioManager.FLAG_SHOW_UI);
		am.setRingerMode(mPreviousRingerMode);
		// Other components can learn from this broadcast that ringing has stopped.
		Intent intent = new Intent(ACTION_STOP);
		sendBroadcast(intent);
	}
}
