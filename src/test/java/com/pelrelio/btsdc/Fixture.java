package com.pelrelio.btsdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.AbsListView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.pelrelio.btsdc.service.BtThread;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a test puts on the phone before the app starts: contacts, saved slots, a paired SD1. */
public final class Fixture {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the contacts stand-in and gives contact cid a number in data row pid. */
	public static void addPhone(int cid, int pid, String name, String number, int type) {
		if (app().getContentResolver().acquireContentProviderClient("com.android.contacts") == null)
			Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
		ContentValues v = new ContentValues();
		v.put("_id", pid);
		v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		v.put("display_name", name);
		v.put("data1", number);
		v.put("data2", type);
		// Inserted under contact cid's data URI, so a later lookup of cid finds this number with
		// _id pid.
		app().getContentResolver().insert(Util.getContactDataUri(Util.getContactUri(cid)), v);
	}

	/** Saves slot _id of table speed_dial or emergency as the given contact and number. */
	public static void fill(String table, int slot, int cid, int pid) {
		ContentValues v = new ContentValues();
		v.put("_id", slot);
		v.put("contact_id", cid);
		v.put("phone_id", pid);
		Util.writeToDatabase(app(), table, v);
	}

	/** Slot _id of table speed_dial or emergency as "contact_id/phone_id". */
	public static String saved(String table, int slot) {
		SQLiteDatabase db = new DbOpenHelper(app()).getReadableDatabase();
		// A table name cannot be bound as a parameter, so only the slot is passed as an argument.
		Cursor c = db.rawQuery("SELECT contact_id, phone_id FROM " + table + " WHERE _id=?", new String[] { "" + slot });
		// Expects the slot's row to exist. A deleted slot still has its row and reads "0/0".
		c.moveToFirst();
		String s = c.getInt(0) + "/" + c.getInt(1);
		c.close();
		db.close();
		return s;
	}

	/** Answers the contact picker with contact cid and picks the first number of the dialog. */
	public static void pick(Activity a, Intent picker, int cid) {
		// The picker replies with the contact's URI. The activity then shows a dialog of that
		// contact's numbers, and item 0 is picked.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + cid)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Runs the save and the list refresh before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses row position of a list or grid; returns the context menu's dialog, or null. */
	public static AlertDialog longPress(AbsListView list, int position) {
		// The child index is relative to the first visible row.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		ShadowLooper.idleMainLooper();
		// When no menu opens, the result is null only if no dialog was shown earlier in the test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Turns Bluetooth on with an SD1 bonded, and returns that SD1. */
	public static BluetoothDevice pairSd1() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Uses the vendor prefix and product name that BtThread defines for an SD1.
		BluetoothDevice sd1 = adapter.getRemoteDevice(BtThread.ACECAD_OUI + ":00:00:01");
		shadowOf(sd1).setName(BtThread.PRODUCT_NAME);
		shadowOf(adapter).setEnabled(true);
		// The bonded set holds only this SD1.
		shadowOf(adapter).setBondedDevices(Collections.singleton(sd1));
		return sd1;
	}
}
