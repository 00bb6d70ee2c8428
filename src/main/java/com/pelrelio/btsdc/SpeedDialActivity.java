/*
 * Shows the speed-dial keys as a grid built from rows of the "speed_dial" table. A tap calls the
 * assigned number or picks a contact for an empty key, and a long press offers call, replace or
 * clear. Grid position p is key p+1: its map is mSpeedDialList[p] and its function is mKeyFuncs[p
 * + 1]. An assignment flows through onItemClick or the Replace item, then onActivityResult
 * (contact picked, data dialog shown), then onClick (choice stored in list and table). mNewContact
 * carries the pending key between these steps.
 */
package com.pelrelio.btsdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrelio.btsdc.service.BtThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeedDialActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = "SpeedDialActivity";
	
	/**
	 * Keys shared by the maps in mSpeedDialList, mNewContact and the contact data items; _ID holds
	 * the 1-based key number.
	 */
	public class MapKey {
		public static final String _ID = "_id";
		public static final String CONTACT_ID = "ContactId";
		public static final String PHONE_ID = "PhoneId";
		public static final String EMAIL_ID = "EmailId";
		public static final String PHOTO = "Photo";
		public static final String NAME = "Name";
		public static final String TYPE_LABEL = "TypeLabel";
		public static final String DATA = "Data";
		public static final String FUNCTION = "Function";
	}
	
	public static final String ACTION_ACTIVATE_ACECAD_SD_SERVICE = "com.pelrelio.btsdc.action.ACTIVATE_ACECAD_SD_SERVICE";
	public static final int REQ_ADD_CONTACT_OF_SPEED_DIAL = 1;
	
	/**
	 * One map per key, indexed by key number minus 1, as the set(_id - 1, ...) calls rely on.
	 */
	private ArrayList<HashMap<String, Object>> mSpeedDialList;
	private SpeedDialAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Pending assignment: onItemClick sets it to just _ID, or onCreateContextMenu sets it to a
	 * copy of the cell. onActivityResult and onClick complete it, and onContextItemSelected clears
	 * it except on Replace.
	 */
	private HashMap<String, Object> mNewContact;
	private boolean mPaired;
	/**
	 * Persisted in SPEED_DIAL_ACTIVITY_PREFS and only ever set to true here; it gates the
	 * Emergency and Settings menu items.
	 */
	private boolean mHadPaired;
	/**
	 * Indexed by key number, so index 9 is key 9, the one entry refreshed by
	 * onSharedPreferenceChanged.
	 */
	private String[] mKeyFuncs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed_dial_grid);
		
		// Nine is only the initial capacity; the size comes from the row count in onResume.
		mSpeedDialList = new ArrayList<HashMap<String,Object>>(9);
		mAdapter = new SpeedDialAdapter(
			this, mSpeedDialList, R.layout.speed_dial_item,
			new String[] {
				MapKey.PHOTO, MapKey.NAME, MapKey.TYPE_LABEL
			}, new int[] {
				R.id.contact_photo, R.id.contact_name, R.id.phone_type
			});
		mGridView = findViewById(R.id.speed_dial_grid);
		mGridView.setOnItemClickListener(this);
		registerForContextMenu(mGridView);
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Pairing is checked only while Bluetooth is enabled; otherwise the device counts as
		// unpaired.
		if (btAdapter.isEnabled())
			mPaired = Util.hasPairedWith(BtThread.ACECAD_OUI, BtThread.DEVICE_NAME_PREFIX);
		else
			mPaired = false;
		
		SharedPreferences prefs = getSharedPreferences("SPEED_DIAL_ACTIVITY_PREFS", MODE_PRIVATE);
		mHadPaired = prefs.getBoolean("HAD_PAIRED_WITH_SD1", false);
		if (mPaired) {
			Intent intent = new Intent(ACTION_ACTIVATE_ACECAD_SD_SERVICE);
			sendBroadcast(intent);
			// The flag is written once, the first time a pairing is seen, and never reset.
			if (!mHadPaired) {
				mHadPaired = true;
				prefs.edit().putBoolean("HAD_PAIRED_WITH_SD1", true).commit();
			}
		}
		
		// With false, defaults fill only unset keys, so user choices stay; this must run before
		// the key functions are read.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Lets a KEY9_FUNCTION change made on the settings screen reach mKeyFuncs while this
		// activity lives.
		defPrefs.registerOnSharedPreferenceChangeListener(this);
		mKeyFuncs = Util.getKeyFunctionStrings(this, defPrefs);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Keeps the pending key across recreation while the contact picker is in front.
		outState.putSerializable("NEW_CONTACT", mNewContact);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		mNewContact = (HashMap<String, Object>) savedInstanceState.getSerializable("NEW_CONTACT");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Only key 9's function is refreshed live; the others keep the values read in onCreate.
		if (key.equals("KEY9_FUNCTION")) {
			String funcName = sharedPrefs.getString("KEY9_FUNCTION", null);
			mKeyFuncs[9] = Util.getFormalKeyFunctionName(funcName, getResources());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Reloaded on every resume so stored edits show up. The query has no ORDER BY, so cell
		// order is the table's row order, which must match _id - 1.
		DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		String[] columns = { "_id",
				"contact_id",
				"phone_id",
		};
		Cursor c = db.query("speed_dial", columns, null, null, null, null, null);
		
		// Cleared first so repeated resumes do not append duplicate cells.
		mSpeedDialList.clear();
		if (c.moveToFirst()) {
			do {
				HashMap<String, Object> contact = Util.getContactData(this, c);
				mSpeedDialList.add(contact);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		// Setting the adapter again makes the grid rebuild every cell; the edit paths below do the
		// same.
		mGridView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.speed_dial, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both screens open only once a device has ever been paired; otherwise the break leads to
		// the welcome screen below. About returns early, so it shows in either case.
		case R.id.menu_EmergencyList:
			if (mHadPaired) {
				Intent intent = new Intent(this, EmergencyActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.menu_Settings:
			if (mHadPaired) {
				Intent intent = new Intent(this, SpeedDialPreferences.class);
				startActivity(intent);
			}
			break;
		case R.id.menu_About:
			new AlertDialog.Builder(this)
				.setTitle(R.string.about)
				.setMessage(R.string.msg_about)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only by the Emergency and Settings cases.
		if (!mHadPaired) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Acts only on SPEED_DIAL keys. For example, position 0 checks mKeyFuncs[1]; contact id >
		// 0 dials DATA, 0 starts the picker, and a negative id does nothing.
		if (mKeyFuncs[position + 1].equals(KeyFunctions.SPEED_DIAL.name())) {
			HashMap<String, Object> contact = mSpeedDialList.get(position);
			int contactId = (Integer) contact.get(MapKey.CONTACT_ID);
			if (contactId > 0) {
				String number = contact.get(MapKey.DATA).toString();
				Util.call(this, number);
			} else if (contactId == 0) {
				Intent getContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				mNewContact = new HashMap<String, Object>();
				mNewContact.put(MapKey._ID, position + 1);
				startActivityForResult(getContact, REQ_ADD_CONTACT_OF_SPEED_DIAL);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		HashMap<String, Object> data = mSpeedDialList.get(position);
		int contactId = (Integer) data.get(MapKey.CONTACT_ID);
		// 只有快捷拨号键可以进行长按选择；同时，只有已指定联系人的快捷拨号键才有长按上下文菜单
		if (contactId > 0 && mKeyFuncs[position + 1].equals(KeyFunctions.SPEED_DIAL.name())) {
			// 设置联系人信息当作上下文菜单的标题
			View header = View.inflate(this, R.layout.contact_detail, null);
			header.setPadding(5, 0, 5, 0);
			ImageView iv = header.findViewById(R.id.contact_photo);
			iv.setImageURI((Uri) data.get(MapKey.PHOTO));
			if (iv.getDrawable() == null)
				iv.setImageResource(R.drawable.contact_picture);
			TextView tv = header.findViewById(R.id.contact_name);
			tv.setText(data.get(MapKey.NAME).toString());
			TextView typeLabelView = header.findViewById(R.id.data_type_label);
			typeLabelView.setText(data.get(MapKey.TYPE_LABEL).toString());
			TextView dataView = header.findViewById(R.id.data_content);
			dataView.setText(data.get(MapKey.DATA).toString());
			menu.setHeaderView(header);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.contact_action, menu);
			mNewContact = new HashMap<String, Object>();
			mNewContact.putAll(data);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_Call:
			// The menu exists only after onCreateContextMenu copied the cell, so mNewContact is
			// set here.
			String number = mNewContact.get(MapKey.DATA).toString();
			Util.call(this, number);
			break;
		case R.id.menu_Replace:
			Intent getContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(getContact, REQ_ADD_CONTACT_OF_SPEED_DIAL);
			// Returns before the reset below, so mNewContact survives for onActivityResult.
			return true;
		case R.id.menu_Delete:
			// Clearing stores contact_id and phone_id 0, the state onResume and getView treat as
			// an empty key. The three-key map is enough for getView's cid == 0 branch.
			int _id = (Integer) mNewContact.get(MapKey._ID);
			HashMap<String, Object> emptyItem = new HashMap<String, Object>();
			emptyItem.put(MapKey._ID, _id);
			emptyItem.put(MapKey.CONTACT_ID, 0);
			emptyItem.put(MapKey.PHONE_ID, 0);
			mSpeedDialList.set(_id - 1, emptyItem);
			mGridView.setAdapter(mAdapter);
			ContentValues values = new ContentValues();
			values.put("_id", _id);
			values.put("contact_id", 0);
			values.put("phone_id", 0);
			Util.writeToDatabase(this, "speed_dial", values);
			break;
		default:
			break;
		}
		mNewContact = null;
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no pending key is ignored.
		if (REQ_ADD_CONTACT_OF_SPEED_DIAL == requestCode && Activity.RESULT_OK == resultCode &&
				mNewContact != null) {
			// The picked URI must end in a numeric contact id; otherwise Integer.valueOf throws
			// NumberFormatException.
			int cid = Integer.valueOf(data.getData().getLastPathSegment());
			Uri contactUri = Util.getContactUri(cid);
			Uri contactDataUri = Util.getContactDataUri(contactUri);
			mNewContact.put(MapKey.CONTACT_ID, cid);
			mNewContact.put(MapKey.PHOTO, Util.getContactPhotoUri(contactUri));
			ContentResolver resolver = getContentResolver();
			String displayName = Util.getDisplayName(resolver, contactDataUri);
			mNewContact.put(MapKey.NAME, displayName);
			SimpleAdapter adapter = new SimpleAdapter(this,
					Util.getDataListFromPhoneContact(this, requestCode, contactDataUri),
					R.layout.pick_data_item,
					new String[] {
						MapKey.TYPE_LABEL, MapKey.DATA
					}, new int[] {
						R.id.data_type_label, R.id.data_content
					});
			// The activity is the dialog's click listener, so the chosen data item arrives in
			// onClick.
			AlertDialog dataList = new AlertDialog.Builder(this)
				.setTitle(displayName)
				.setAdapter(adapter, this).create();
			dataList.show();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int position) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> selectedItem = (HashMap<String, Object>) ((AlertDialog) dialog).getListView().getItemAtPosition(position);
		// Merges the chosen item (type label, data and its id) into the pending map. PHONE_ID must
		// end up an Integer, because it is unboxed below.
		mNewContact.putAll(selectedItem);
		int _id = (Integer) mNewContact.get(MapKey._ID);
		// The list now holds mNewContact itself, not a copy.
		mSpeedDialList.set(_id - 1, mNewContact);
		mGridView.setAdapter(mAdapter);
		ContentValues values = new ContentValues();
		values.put("_id", _id);
		int contactId = (Integer) mNewContact.get(MapKey.CONTACT_ID);
		int contactDataId = (Integer) mNewContact.get(MapKey.PHONE_ID);
		values.put("contact_id", contactId);
		values.put("phone_id", contactDataId);
		Util.writeToDatabase(this, "speed_dial", values);
	}

	/**
	 * Binds photo, name and type label by key, then adjusts each cell by its key function and
	 * contact id.
	 */
	private class SpeedDialAdapter extends SimpleAdapter {

		public SpeedDialAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView iv = view.findViewById(R.id.contact_photo);
			String funcName = mKeyFuncs[position + 1];
			// FIND_PHONE keys always show a fixed icon and label, whatever contact is stored.
			if (funcName.equals(KeyFunctions.FIND_PHONE.name())) {
				iv.setImageResource(R.drawable.find_phone);
				TextView tv = view.findViewById(R.id.contact_name);
				tv.setText(R.string.find_phone);
				view.findViewById(R.id.phone_type).setVisibility(View.INVISIBLE);
			} else {
				HashMap<String, Object> data = mSpeedDialList.get(position);
				int cid = (Integer) data.get(MapKey.CONTACT_ID);
				if (cid == 0) {
					// Relies on the numbered image ids being consecutive, e.g. position 2 gives
					// key_1 + 2.
					iv.setImageResource(R.drawable.key_1 + position);
					view.findViewById(R.id.contact_name).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.phone_type).setVisibility(View.INVISIBLE);
				} else if (cid > 0) {
					// The photo bound from the PHOTO URI may give no drawable; the default picture
					// is then used.
					if (iv.getDrawable() == null)
						iv.setImageResource(R.drawable.contact_picture);
				}
			}
			return view;
		}
	}
}
