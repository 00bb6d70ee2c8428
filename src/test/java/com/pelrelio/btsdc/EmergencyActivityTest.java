/*
 * Drives EmergencyActivity under Robolectric and checks its list in two places: on screen and in
 * what it stores. Contacts and filled slots are set up through Fixture before the activity starts.
 * Clicks and long presses go through the list view. Results are read back from the emergency
 * table, from the EMERGENCY_PREFS preferences and from the rows' text. Before each row is read,
 * the main looper is idled, so that rebinding posted by a pick, a delete or a dialog has already
 * been drawn.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmergencyActivityTest {

	/**
	 * Pending main-looper work runs first, so the list has laid out its rows. getChildAt counts
	 * from the first visible row, so the adapter position is offset by getFirstVisiblePosition.
	 */
	private static View row(EmergencyActivity a, int position) {
		ShadowLooper.idleMainLooper();
		ListView lv = a.getListView();
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void click(EmergencyActivity a, int position) {
		// Goes through performItemClick so the activity's item-click listener gets the row view a
		// tap would give; the position is also passed as the id.
		a.getListView().performItemClick(row(a, position), position, position);
	}

	private static String name(EmergencyActivity a, int position) {
		return ((TextView) row(a, position).findViewById(R.id.contact_name)).getText().toString();
	}

	@Test
	public void emptySlotShowsAddAndAPickFillsIt() {
		// List position 2 is the row that is later found saved as emergency slot 1, while the next
		// test shows slot 2 at position 5, so list rows and slot numbers do not line up one to
		// one.
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		EmergencyActivity a = Robolectric.setupActivity(EmergencyActivity.class);
		assertEquals(10, a.getListView().getCount());
		assertEquals(a.getString(R.string.add), name(a, 2));
		click(a, 2);
		// Answers the picker intent that the click started with contact 5 and takes the first
		// number in the number dialog; the slot then reads back as contact_id/phone_id 5/51.
		Fixture.pick(a, shadowOf(a).getNextStartedActivityForResult().intent, 5);
		assertEquals("5/51", Fixture.saved("emergency", 1));
		assertEquals("Ann", name(a, 2));
	}

	@Test
	public void contextMenuOfAFilledSlotReplacesOrDeletes() {
		Fixture.addPhone(5, 51, "Ann", "555-0101", Phone.TYPE_MOBILE);
		Fixture.addPhone(6, 61, "Bob", "555-0202", Phone.TYPE_HOME);
		// Slot 2 is pre-filled, so the row at position 5 shows a contact, and its long press opens
		// a menu.
		Fixture.fill("emergency", 2, 5, 51);
		EmergencyActivity a = Robolectric.setupActivity(EmergencyActivity.class);
		ShadowLooper.idleMainLooper();
		AlertDialog menu = Fixture.longPress(a.getListView(), 5);
		// A filled row's context menu has two items: 0 starts the contact picker again to replace
		// the contact, and 1 deletes it.
		assertEquals(2, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		Fixture.pick(a, shadowOf(a).getNextStartedActivityForResult().intent, 6);
		assertEquals("6/61", Fixture.saved("emergency", 2));
		assertEquals("Bob", name(a, 5));
		shadowOf(Fixture.longPress(a.getListView(), 5)).clickOnItem(1);
		// After a delete the slot still exists but holds 0/0, and the row goes back to the add
		// text.
		assertEquals("0/0", Fixture.saved("emergency", 2));
		assertEquals(a.getString(R.string.add), name(a, 5));
	}

	@Test
	public void maxVolumeRowIsSavedAndShownAgain() {
		EmergencyActivity a = Robolectric.setupActivity(EmergencyActivity.class);
		// Position 1 is the max-volume row; one click flips MAX_VOLUME from its unset default of
		// false to true.
		click(a, 1);
		assertTrue(a.getSharedPreferences("EMERGENCY_PREFS", 0).getBoolean("MAX_VOLUME", false));
		// A second, fresh instance shows the check box ticked, so the row is bound from the stored
		// preference and not just from the first instance's views.
		EmergencyActivity again = Robolectric.setupActivity(EmergencyActivity.class);
		assertTrue(((CheckBox) row(again, 1).findViewById(R.id.checkBox)).isChecked());
		click(again, 1);
		// The read defaults to true, so this passes only if the click actually stored false.
		assertFalse(a.getSharedPreferences("EMERGENCY_PREFS", 0).getBoolean("MAX_VOLUME", true));
	}

	@Test
	public void messageEditorSavesTheTextAndAnEmptyTextAsTheDefault() {
		EmergencyActivity a = Robolectric.setupActivity(EmergencyActivity.class);
		String byDefault = a.getString(R.string.default_emergency_message);
		// Two passes share the stored message: the first types text, the second clears it.
		for (String typed : new String[] { "Help at home", "" }) {
			click(a, 4);
			AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
			EditText text = editor.findViewById(R.id.editor);
			// The editor opens with what the previous pass stored. On the first pass that is the
			// default message. On the second pass, where typed is empty, it is the text saved by
			// the first pass.
			assertEquals(typed.isEmpty() ? "Help at home" : byDefault, text.getText().toString());
			text.setText(typed);
			editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the positive button's handling finish before the preference is read.
			ShadowLooper.idleMainLooper();
			// An empty entry is stored as the default message, not as the empty text itself.
			assertEquals(typed.isEmpty() ? byDefault : typed,
					a.getSharedPreferences("EMERGENCY_PREFS", 0).getString("EMERGENCY_MESSAGE", null));
		}
	}
}
