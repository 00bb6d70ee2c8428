/*
 * Exercises SpeedDialActivity's grid. Tapping an empty tile starts the contact picker and the pick
 * fills that tile's slot, even across recreation. Tapping a filled tile places a call. Long
 * pressing a filled tile offers call, replace and delete, and empty tiles get no menu. With an SD1
 * paired, the options menu opens the emergency list and the settings. Grid position i shows
 * speed_dial slot i+1. Tiles are compared through StartTest.tile, which renders a tile as its
 * image's resource name followed by its visible texts.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialActivityTest {

	/**
	 * Idles the main looper first so the adapter's tiles exist before the grid is read.
	 */
	private static GridView grid(Activity a) {
		ShadowLooper.idleMainLooper();
		return a.findViewById(R.id.speed_dial_grid);
	}

	private static void tap(Activity a, int position) {
		GridView gv = grid(a);
		// The child index is the position itself, with no first-visible offset, which holds only
		// while the grid shows tile 0 as its first child.
		gv.performItemClick(gv.getChildAt(position), position, position);
	}

	@Test
	public void pickedNumberFillsTheTappedTileEvenAfterRecreation() {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		ActivityController<SpeedDialActivity> controller = Robolectric.buildActivity(SpeedDialActivity.class).setup();
		tap(controller.get(), 2);
		Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The state is saved while the picker is still open, and the check confirms the view
		// hierarchy went into the bundle.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertTrue(state.containsKey("android:viewHierarchyState"));
		controller.recreate();
		// The result goes to the recreated activity, which must still store it in slot 3, the slot
		// of the tapped position 2.
		Fixture.pick(controller.get(), picker, 5);
		assertEquals("5/51", Fixture.saved("speed_dial", 3));
		// With no contact photo, the tile shows the contact_picture drawable, the name, and the
		// label for TYPE_MOBILE.
		assertEquals("contact_picture | Ann | Mobile", StartTest.tile(controller.get(), 2));
	}

	@Test
	public void tappingAFilledTileCallsItsNumber() {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		// Slot 1 is grid position 0, the tile tapped below.
		Fixture.fill("speed_dial", 1, 5, 51);
		Activity a = Robolectric.setupActivity(SpeedDialActivity.class);
		tap(a, 0);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0101", call.getDataString());
	}

	@Test
	public void contextMenuCallsReplacesAndDeletesFilledTilesOnly() {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.addPhone(6, 61, "Bob", "555-0202", Phone.TYPE_WORK);
		Fixture.fill("speed_dial", 4, 5, 51);
		Activity a = Robolectric.setupActivity(SpeedDialActivity.class);
		// Position 0 is an empty slot; longPress returns the latest dialog, and none has been
		// shown, so null means empty tiles get no context menu.
		assertNull(Fixture.longPress(grid(a), 0));

		// Position 3 is the filled slot 4; menu item 0 calls, 1 replaces, and 2 deletes.
		shadowOf(Fixture.longPress(grid(a), 3)).clickOnItem(0);
		assertEquals("tel:555-0101", shadowOf(a).getNextStartedActivity().getDataString());

		shadowOf(Fixture.longPress(grid(a), 3)).clickOnItem(1);
		Fixture.pick(a, shadowOf(a).getNextStartedActivityForResult().intent, 6);
		assertEquals("6/61", Fixture.saved("speed_dial", 4));
		assertEquals("contact_picture | Bob | Work", StartTest.tile(a, 3));

		shadowOf(Fixture.longPress(grid(a), 3)).clickOnItem(2);
		assertEquals("0/0", Fixture.saved("speed_dial", 4));
		// After the delete the slot reads 0/0, and the tile falls back to its numbered image with
		// no visible text.
		assertEquals("key_4", StartTest.tile(a, 3));
	}

	@Test
	public void pairedSd1UnlocksEmergencyListAndSettings() {
		Fixture.pairSd1();
		Activity a = Robolectric.setupActivity(SpeedDialActivity.class);
		// With an SD1 bonded, starting the activity records that pairing, and its first broadcast
		// asks the service to activate.
		assertTrue(a.getSharedPreferences("SPEED_DIAL_ACTIVITY_PREFS", 0).getBoolean("HAD_PAIRED_WITH_SD1", false));
		assertEquals(SpeedDialActivity.ACTION_ACTIVATE_ACECAD_SD_SERVICE,
				shadowOf(Fixture.app()).getBroadcastIntents().get(0).getAction());
		shadowOf(a).clickMenuItem(R.id.menu_EmergencyList);
		assertEquals(EmergencyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_Settings);
		assertEquals(SpeedDialPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Each menu click started exactly one activity; nothing else is queued.
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(a).clickMenuItem(R.id.menu_About);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.about), about.getTitle());
		assertEquals(a.getString(R.string.msg_about), about.getMessage());
	}

	@Test
	public void key9AsFindPhoneShowsItsTileAndIgnoresTaps() {
		// KEY9_FUNCTION stores the choice's display text, here the find_phone string.
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit()
				.putString("KEY9_FUNCTION", Fixture.app().getString(R.string.find_phone)).commit();
		Activity a = Robolectric.setupActivity(SpeedDialActivity.class);
		// With that choice, position 8 (key 9) shows the find_phone image and label instead of a
		// slot, and a tap starts nothing.
		assertEquals("find_phone | Find Phone", StartTest.tile(a, 8));
		tap(a, 8);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
