/*
 * Shows a fixed ten-row emergency settings list: a max-volume checkbox, a message editor, one call
 * contact and five message contacts, with header rows between them. Contact slots are reloaded
 * from the emergency table on every resume into mEmergencyList, where index i stands for the table
 * row with _id i+1. Filling a slot is a chain of calls. A click or Replace sets mNewContact, the
 * contact picker returns to onActivityResult, which shows a phone-number dialog, and that dialog's
 * onClick writes the row and updates the list. The checkbox and the message live in shared
 * preferences, not in the database.
 */
package com.pelrelio.btsdc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EmergencyActivity extends ListActivity implements DialogInterface.OnClickListener {
	public static final String TAG = "EmergencyActivity";

	/**
	 * One map per emergency row, as built by Util.getContactData. Index 0 is the call contact and
	 * indexes 1 to 5 are the message contacts.
	 */
	private ArrayList<HashMap<String, Object>> mEmergencyList;
	private EmergencyAdapter mAdapter;
	private AlertDialog mPhoneNumberListDlg, mMessageEditorDlg;
	private EditText mEditText;
	/**
	 * The slot being edited, carried from the click or context menu through onActivityResult to
	 * the phone-number dialog. For Replace it is the list's own map, so edits land in place.
	 */
	private HashMap<String, Object> mNewContact;
	/**
	 * Cached MAX_VOLUME preference, used to set the checkbox when its row is first inflated.
	 */
	private boolean mMaxVolume;
	private SharedPreferences mPrefs;
	public static final int REQ_ADD_CONTACT_OF_EMERGENCY = 2;
	
	// Maps a list row to its entry in mEmergencyList; -1 for non-contact rows
	private int getListIndex(int position){
		int idx = -1;
		// Example: row 2 maps to index 0, and row 7 maps to 7 - 4 = 3. Rows 0, 1, 3 and 4 give -1.
		if(position == 2){
			idx = 0;
		}else if(position >= 5 && position <= 9){
			idx = position - 4;
		}
		return idx;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_contacts);
		mEmergencyList = new ArrayList<HashMap<String, Object>>();
		mAdapter = new EmergencyAdapter(this);
		registerForContextMenu(getListView());
		mPrefs = getSharedPreferences("EMERGENCY_PREFS", MODE_PRIVATE);
		mMaxVolume = mPrefs.getBoolean("MAX_VOLUME", false);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// The list is rebuilt from the database on every resume, in cursor order. Opening the
		// helper also creates the table and its six placeholder rows if the database does not
		// exist yet.
		DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		mEmergencyList.clear();
		Cursor c = db.query(DbOpenHelper.Table.EMERGENCY, new String[] { DbOpenHelper.Column._ID,
				DbOpenHelper.Column.CONTACT_ID, DbOpenHelper.Column.PHONE_ID }, null, null, null, null, null);
		if (c.moveToFirst())
			do {
				mEmergencyList.add(Util.getContactData(this, c));
			} while (c.moveToNext());
		c.close();
		db.close();
		// Setting the adapter again makes the list redraw from the refreshed mEmergencyList.
		setListAdapter(mAdapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// Rows 1 and 4 are settings rows and get no menu. An empty slot (ContactId 0) also ends
		// with nothing added to the menu.
		if (position == 1 || position == 4)
			return;
		// mNewContact is the list's own map here, so Replace edits this entry in place and Delete
		// can read its _id.
		mNewContact = mEmergencyList.get(getListIndex(position));
		int contactId = (Integer) mNewContact.get("ContactId");
		if (contactId > 0) {
			String name = mNewContact.get("Name").toString();
			menu.setHeaderTitle(name);
			getMenuInflater().inflate(R.menu.contact_action, menu);
			// The shared contact_action menu has a Call item that this screen hides.
			menu.findItem(R.id.menu_Call).setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_Replace: {
			// Replace reuses the picker flow; mNewContact already holds the slot's _id from
			// onCreateContextMenu.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQ_ADD_CONTACT_OF_EMERGENCY);
			break;
		}
		case R.id.menu_Delete:
			// Delete resets the slot to a placeholder with ContactId and PhoneId 0. It keeps _id
			// so the same table row is overwritten; for example, _id 3 goes to list index 2.
			int _id = Integer.valueOf(mNewContact.get("_id").toString());
			mNewContact.clear();
			mNewContact.put("_id", _id);
			mNewContact.put("ContactId", 0);
			mNewContact.put("PhoneId", 0);
			mEmergencyList.set(_id - 1, mNewContact);
			mAdapter.notifyDataSetChanged();
			ContentValues cv = new ContentValues();
			cv.put("_id", _id);
			cv.put("contact_id", 0);
			cv.put("phone_id", 0);
			Util.writeToDatabase(this, DbOpenHelper.Table.EMERGENCY, cv);			
			break;
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Toggles the checkbox inside the clicked row itself and commits the new state at once.
		if (position == 1) {
			CheckBox chkbox = v.findViewById(R.id.checkBox);
			chkbox.toggle();

			mMaxVolume = chkbox.isChecked();

			mPrefs.edit().putBoolean("MAX_VOLUME", mMaxVolume).commit();

		} else if (position == 4) {
			// A fresh editor view and dialog are built on each click, prefilled with the saved
			// message or the default text.
			LinearLayout editorLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.message_editor, null);
			mEditText = editorLayout.findViewById(R.id.editor);
			String msg = mPrefs.getString("EMERGENCY_MESSAGE", getString(R.string.default_emergency_message));
			mEditText.setText(msg);
			mMessageEditorDlg = new AlertDialog.Builder(this).setTitle(R.string.edit_message).setView(editorLayout)
					.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null)
					.create();
			mMessageEditorDlg.show();
		} else {
			// Only an empty slot starts the picker. Clicking a filled slot does nothing here; it
			// is changed through the context menu.
			int listIndex = getListIndex(position);

			int contactId = (Integer) mEmergencyList.get(listIndex).get("ContactId");
			if (contactId == 0) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQ_ADD_CONTACT_OF_EMERGENCY);
				mNewContact = new HashMap<String, Object>();
				// The new map holds _id = listIndex + 1. For example, row 5 gives index 1 and _id
				// 2.
				mNewContact.put("_id", listIndex + 1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick writes nothing and leaves the list unchanged.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQ_ADD_CONTACT_OF_EMERGENCY:
				// The contact id is the last path segment of the returned contact URI.
				int contactId = Integer.valueOf(data.getData().getLastPathSegment());
				Uri contactUri = Util.getContactUri(contactId);
				Uri contactDataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
				mNewContact.put("ContactId", contactId);
				mNewContact.put("Photo", Util.getContactPhotoUri(contactUri));

				String displayName = Util.getDisplayName(getContentResolver(), contactDataUri);
				mNewContact.put("Name", displayName);

				// Each item of this list is later merged into mNewContact in onClick. So it must
				// carry the PhoneId, TypeLabel and Data that onClick and getView read.
				ArrayList<HashMap<String, Object>> data_list = Util.getDataListFromPhoneContact(this, requestCode,
						contactDataUri);
				SimpleAdapter adapter = new SimpleAdapter(this, data_list, R.layout.pick_data_item, new String[] {
						"TypeLabel", "Data" }, new int[] { R.id.data_type_label, R.id.data_content });
				// This activity is the dialog's click listener, so the chosen number comes back to
				// onClick.
				mPhoneNumberListDlg = new AlertDialog.Builder(this).setTitle(displayName).setAdapter(adapter, this)
						.create();
				mPhoneNumberListDlg.show();
				break;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both dialogs share one listener and are told apart by comparing against the stored
		// dialog references.
		if (dialog == mPhoneNumberListDlg) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object>) ((AlertDialog) dialog).getListView()
					.getItemAtPosition(which);
			// Merging the picked item adds PhoneId, TypeLabel and Data, which completes the slot.
			mNewContact.putAll(data);
			
			int _id = (Integer) mNewContact.get("_id");
			int cid = (Integer) mNewContact.get("ContactId");
			int pid = (Integer) mNewContact.get("PhoneId");
			ContentValues cv = new ContentValues();
			cv.put("_id", _id);
			cv.put("contact_id", cid);
			cv.put("phone_id", pid);
			// The row is written first, then the list slot _id - 1 is replaced; for example, _id 1
			// updates index 0, the call contact.
			Util.writeToDatabase(this, DbOpenHelper.Table.EMERGENCY, cv);
			
			mEmergencyList.set(_id - 1, mNewContact);
			mAdapter.notifyDataSetChanged();
		} else if (dialog == mMessageEditorDlg) {
			String newMsg = mEditText.getText().toString();
			SharedPreferences.Editor editor = mPrefs.edit();
			// Clearing the editor stores the default message instead.
			if (newMsg.equals("")) {
				editor.putString("EMERGENCY_MESSAGE", getString(R.string.default_emergency_message)).commit();
			} else {
				editor.putString("EMERGENCY_MESSAGE", newMsg).commit();
			}
			Log.i(TAG, newMsg);
		}
	}

	/**
	 * Row layout: 0 and 3 are headers, 1 is the checkbox, 2 is the call contact, 4 is the message
	 * editor and 5 to 9 are message contacts. getListIndex maps the contact rows to
	 * mEmergencyList.
	 */
	private class EmergencyAdapter extends BaseAdapter {
		private Context mContext;

		public EmergencyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The count is fixed at ten rows, so mEmergencyList must hold at least six entries,
			// since row 9 reads index 5.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are provided; contact data is read straight from mEmergencyList.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (position == 0 || position == 3) {
				TextView tv;
				if (convertView == null)
					tv = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.preference_category, parent,
							false);
				else
					tv = (TextView) convertView;
				tv.setText(position == 0 ? R.string.emergency_phone_call : R.string.emergency_text_message);
				v = tv;
			} else if (position == 1) {
				RelativeLayout chkboxPreference;
				// The checked state is set only on first inflation. A recycled row keeps the state
				// it already shows, which clicks toggle directly.
				if (convertView == null) {
					chkboxPreference = (RelativeLayout) LayoutInflater.from(mContext).inflate(
							R.layout.checkboxpreference_max_volume, parent, false);
					((CheckBox) chkboxPreference.findViewById(R.id.checkBox)).setChecked(mMaxVolume);
				} else {
					chkboxPreference = (RelativeLayout) convertView;
				}
				v = chkboxPreference;

			} else if (position == 4) {
				RelativeLayout editpreference;
				if (convertView == null)
					editpreference = (RelativeLayout) LayoutInflater.from(mContext).inflate(
							R.layout.editpreference_edit_message, parent, false);
				else
					editpreference = (RelativeLayout) convertView;
				v = editpreference;
			} else {
				RelativeLayout contactLayout;
				if (convertView == null)
					contactLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.contact_detail,
							parent, false);
				else
					contactLayout = (RelativeLayout) convertView;
				v = contactLayout;
				HashMap<String, Object> data = mEmergencyList.get(getListIndex(position));
				int contactId = (Integer) data.get("ContactId");
				ImageView photo = contactLayout.findViewById(R.id.contact_photo);
				TextView name = contactLayout.findViewById(R.id.contact_name);
				TextView typeLabel = contactLayout.findViewById(R.id.data_type_label);
				TextView dataContent = contactLayout.findViewById(R.id.data_content);

				// Only the filled call-contact row at position 2 gets 20 bottom padding. Every
				// other contact row is reset to 0 so that a recycled view does not keep it.
				int bottomPadding = 0;
				if (contactId > 0) {
					photo.setImageURI(Uri.parse(data.get("Photo").toString()));
					// If no drawable results from the photo URI, the default contact picture is
					// shown.
					if (photo.getDrawable() == null)
						photo.setImageResource(R.drawable.contact_picture);
					name.setText(data.get("Name").toString());
					typeLabel.setText(data.get("TypeLabel").toString());
					dataContent.setText(data.get("Data").toString());
					if (position == 2)
						bottomPadding = 20;
				} else {
					// For an empty slot every field is cleared, since a recycled view may still
					// show another contact.
					photo.setImageDrawable(null);
					name.setText(R.string.add);
					typeLabel.setText(null);
					dataContent.setText(null);
				}
				
				contactLayout.setPadding(contactLayout.getPaddingLeft(), 0, 
						contactLayout.getPaddingRight(), bottomPadding);

			}
			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows 0 and 3 are disabled, so they cannot be clicked.
			return position == 0 || position == 3 ? false : true;
		}

		@Override
		public int getViewTypeCount() {
			// Four view types: headers, checkbox, editor and contact. They keep recycled views
			// matched to their layout, and the casts of convertView in getView depend on this.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			if (position == 0 || position == 3) {
				type = 0;
			} else if (position == 1) {
				type = 1;
			} else if (position == 4) {
				type = 2;
			} else {
				type = 3;
			}
			return type;
		}

	}

}
