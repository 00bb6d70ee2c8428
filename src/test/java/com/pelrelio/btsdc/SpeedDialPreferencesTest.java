/*
 * Checks the SpeedDialPreferences screen in three parts. The key 9 choice changes its own title,
 * and the grid picks it up on resume. The say-name switch turns on only after a passing
 * text-to-speech data check, and every change is announced by broadcast. The battery row shows
 * BATT_ICON_ID from the BATTERY preferences and updates when that value changes. Rows are reached
 * by list position, using the map on click.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech.Engine;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialPreferencesTest {
	/** List rows: 0 battery header, 1 battery icon, 2 header, 3 say name, 4 key 9, 5 speakerphone. */
	private static void click(SpeedDialPreferences p, int position) {
		// Idles before the click so the rows exist, and after it so the click's dialog or started
		// activity is in place.
		ShadowLooper.idleMainLooper();
		ListView lv = p.getListView();
		// getChildAt takes the position directly, so all six rows must be on screen from row 0.
		lv.performItemClick(lv.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each say-name change must end with ACTION_SAY_NAME_CHANGED as the newest broadcast; its
	 * ACTIVATE_TTS extra carries the new state.
	 */
	private static Intent lastSayNameBroadcast() {
		List<Intent> sent = shadowOf(Fixture.app()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(SpeedDialPreferences.ACTION_SAY_NAME_CHANGED, last.getAction());
		return last;
	}

	@Test
	public void key9FunctionTitleFollowsTheChoiceAndTheGridReadsIt() {
		ActivityController<SpeedDialActivity> grid = Robolectric.buildActivity(SpeedDialActivity.class).setup();
		SpeedDialPreferences p = Robolectric.setupActivity(SpeedDialPreferences.class);
		ListPreference key9 = (ListPreference) p.findPreference("KEY9_FUNCTION");
		// The stored values are the same texts as the labels, and the title shows the current one,
		// which starts as Speed Dial.
		assertArrayEquals(new String[] { "Speed Dial", "Find Phone" }, key9.getEntryValues());
		assertEquals("Speed Dial", key9.getTitle());
		click(p, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Find Phone", key9.getTitle());
		// The stored label maps back to the FIND_PHONE constant through
		// Util.getFormalKeyFunctionName.
		assertEquals(KeyFunctions.FIND_PHONE.name(), Util.getFormalKeyFunctionName(key9.getValue(), p.getResources()));
		// Pausing and resuming the grid, which was started before the change, is enough for it to
		// reread the setting and redraw tile 9.
		grid.pause().resume();
		assertEquals("find_phone | Find Phone", StartTest.tile(grid.get(), 8));
	}

	@Test
	public void sayNameChecksVoiceDataBeforeTurningOnAndOffersTheInstall() {
		SpeedDialPreferences p = Robolectric.setupActivity(SpeedDialPreferences.class);
		CheckBoxPreference sayName = (CheckBoxPreference) p.findPreference("SAY_NAME");
		click(p, 3);
		Intent check = shadowOf(p).getNextStartedActivity();
		assertEquals(Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// The click alone does not tick the box; it first starts the voice-data check.
		assertFalse(sayName.isChecked());
		// A failed check offers an install dialog. Accepting it starts ACTION_INSTALL_TTS_DATA,
		// and the box stays off.
		shadowOf(p).receiveResult(check, Engine.CHECK_VOICE_DATA_FAIL, null);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Engine.ACTION_INSTALL_TTS_DATA, shadowOf(p).getNextStartedActivity().getAction());
		assertFalse(sayName.isChecked());

		click(p, 3);
		// A passing result ticks the box and broadcasts ACTIVATE_TTS; the read defaults to false,
		// so true must really be sent.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Engine.CHECK_VOICE_DATA_PASS, null);
		assertTrue(sayName.isChecked());
		assertTrue(lastSayNameBroadcast().getBooleanExtra("ACTIVATE_TTS", false));

		// Turning the switch off needs no check: one click unticks it and broadcasts false.
		click(p, 3);
		assertFalse(sayName.isChecked());
		assertFalse(lastSayNameBroadcast().getBooleanExtra("ACTIVATE_TTS", true));
	}

	@Test
	public void batteryRowShowsTheStoredIconAndFollowsItsChanges() {
		Fixture.app().getSharedPreferences("BATTERY", 0).edit().putInt("BATT_ICON_ID", R.drawable.batt_3).commit();
		// The screen is given window focus after setup before the battery row is read.
		SpeedDialPreferences p = Robolectric.buildActivity(SpeedDialPreferences.class).setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		// Row 1 is itself the battery ImageView, and its drawable's resource id is compared.
		ImageView battery = (ImageView) p.getListView().getChildAt(1);
		assertEquals(R.drawable.batt_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
		Fixture.app().getSharedPreferences("BATTERY", 0).edit().putInt("BATT_ICON_ID", R.drawable.batt_1).commit();
		// There is no idle and no new activity: committing BATTERY alone updates the same
		// ImageView, so the screen follows changes to that preference.
		assertEquals(R.drawable.batt_1, shadowOf(battery.getDrawable()).getCreatedFromResId());
	}
}
