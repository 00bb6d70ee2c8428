/*
 * Forwards each broadcast action the service registers for to the matching SpeedDialService
 * method. The casts rely on SpeedDialService.onCreate registering this receiver, so onReceive is
 * handed the service as its context.
 */
package com.pelrelio.btsdc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelrelio.btsdc.FindPhoneActivity;
import com.pelrelio.btsdc.SpeedDialPreferences;

public class SpeedDialSrvReceiver extends BroadcastReceiver {
	public static final String TAG = "SpeedDialSrvReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(act)) {
			String state = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			Log.i(TAG, act + "=" + state);
			SpeedDialService service = (SpeedDialService) context;
			service.phoneStateChanged(state);
		} else if (TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED
				.equals(act)) {
			Log.i(TAG, act);
			SpeedDialService service = (SpeedDialService) context;
			service.speechCompleted();
		} else if (FindPhoneActivity.ACTION_STOP.equals(act)) {
			Log.i(TAG, act);
			SpeedDialService service = (SpeedDialService) context;
			service.findMyPhoneStopped();
		} else if (SpeedDialPreferences.ACTION_SAY_NAME_CHANGED.equals(act)) {
			Log.i(TAG, act);
			// If the extra is missing, it reads as false and TTS is shut down.
			boolean actTts = intent.getBooleanExtra("ACTIVATE_TTS", false);
			SpeedDialService service = (SpeedDialService) context;
			if (actTts) {
				service.createTts();
			} else {
				service.shutdownTts();
			}
		}
	}
}
