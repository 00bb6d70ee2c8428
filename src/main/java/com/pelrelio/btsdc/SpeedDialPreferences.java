/*
 * Settings screen built from R.xml.preferences that reacts to two of the entries. Turning SAY_NAME
 * on first runs a TTS data check and checks the box and broadcasts only if it passes; turning it
 * off broadcasts at once. A KEY9_FUNCTION change becomes that entry's title. The screen also
 * watches the "BATTERY" preferences and shows the stored icon in list row 1, delaying the update
 * while that row is scrolled out of view.
 */
package com.pelrelio.btsdc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech.Engine;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

public class SpeedDialPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, AbsListView.OnScrollListener {

	public static final String TAG = "SpeedDialPreferences";
	public static final String ACTION_SAY_NAME_CHANGED = "com.pelrelio.btsdc.ACTION_SAY_NAME_CHANGED";
	public static final int REQ_CHK_TTS_DATA = 3;
	
	private CheckBoxPreference mSayNamePref;
	private SharedPreferences mBatteryPref;
	private int mBatteryIconId;
	/**
	 * Set when the icon changed while row 1 was off screen; onScroll clears it once the row is
	 * visible again.
	 */
	private boolean mBatteryIconNeedUpdate = false;
	/**
	 * Makes the first icon update run only once, on the first focus gain.
	 */
	private boolean mNewCreateThisActivity = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		mSayNamePref = (CheckBoxPreference) findPreference("SAY_NAME");
		mSayNamePref.setOnPreferenceChangeListener(this);
		ListPreference key9Pref = (ListPreference) findPreference("KEY9_FUNCTION");
		String key9FuncName = key9Pref.getValue();
		key9Pref.setTitle(key9FuncName);
		key9Pref.setOnPreferenceChangeListener(this);
		
		mBatteryPref = this.getSharedPreferences("BATTERY", MODE_PRIVATE);
		mBatteryPref.registerOnSharedPreferenceChangeListener(this);
		mBatteryIconId = mBatteryPref.getInt("BATT_ICON_ID", R.drawable.batt_full);
		
		ListView lv = this.getListView();
		lv.setOnScrollListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no callbacks reach a destroyed screen.
		mBatteryPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The list has no child views during onCreate, so the first icon update waits for window
		// focus.
		if (hasFocus && mNewCreateThisActivity) {
			mNewCreateThisActivity = false;
			ImageView iv = (ImageView) this.getListView().getChildAt(1);
			iv.setImageResource(mBatteryIconId);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		if (key.equals("SAY_NAME")) {
			boolean saying = (Boolean) newValue;
			if (saying) {
				Intent intent = new Intent();
				intent.setAction(Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(intent, REQ_CHK_TTS_DATA);
				// Returning false leaves the box unchecked; onActivityResult checks it only after
				// the TTS check passes.
				return false;
			} else {
				Intent intent = new Intent(ACTION_SAY_NAME_CHANGED);
				intent.putExtra("ACTIVATE_TTS", false);
				sendBroadcast(intent);
			}
		} else if (key.equals("KEY9_FUNCTION")) {
			pref.setTitle(newValue.toString());
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		if (key.equals("BATT_ICON_ID")) {
			mBatteryIconId = sharedPrefs.getInt("BATT_ICON_ID", R.drawable.batt_full);
			ListView lv = this.getListView();
			int first = lv.getFirstVisiblePosition();
			// Child indexes count from the first visible row, so row 1 is child 1 - first; for
			// example, first = 1 gives child 0. Any other first value leaves row 1 off screen, and
			// the update is deferred.
			if (first != 0 && first != 1) {
				mBatteryIconNeedUpdate = true;
			} else {
				ImageView iv = (ImageView) lv.getChildAt(1 - first);
				iv.setImageResource(mBatteryIconId);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQ_CHK_TTS_DATA == requestCode) {
			if (Engine.CHECK_VOICE_DATA_PASS == resultCode) {
				Intent intent = new Intent(ACTION_SAY_NAME_CHANGED);
				intent.putExtra("ACTIVATE_TTS", true);
				sendBroadcast(intent);
				mSayNamePref.setChecked(true);
			} else {
				// A failed check leaves SAY_NAME unchecked and offers to install the TTS data.
				new AlertDialog.Builder(this)
					.setTitle(R.string.install)
					.setMessage(R.string.msg_install)
					.setPositiveButton(
						android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Engine.ACTION_INSTALL_TTS_DATA);
								startActivity(intent);
							}
						}
					)
					.setNegativeButton(android.R.string.no, null)
					.show();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int count, int total) {
		// Applies a deferred icon once row 1 scrolls back into view, using the same child-index
		// rule as onSharedPreferenceChanged.
		if ((first == 0 || first == 1) && mBatteryIconNeedUpdate) {
			mBatteryIconNeedUpdate = false;
			ImageView iv = (ImageView) view.getChildAt(1 - first);
			iv.setImageResource(mBatteryIconId);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
