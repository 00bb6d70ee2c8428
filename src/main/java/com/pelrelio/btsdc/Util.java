/*
 * Collects static helpers used across the app: contact lookups that turn stored contact and phone
 * ids into display data, a database write, Bluetooth bonding and headset checks, dialing, and the
 * encoding and decoding of the controller's key protocol. Key setup flows from preferences through
 * getKeyFunctionStrings to getKeyConfigs, which packs ten key functions into five bytes for
 * sending. Replies go the other way through parseSpeedDialData, whose voltage feeds
 * getBatteryIconResourceId. The contact helpers build on one another: a contact URI yields the
 * data and photo URIs, and getContactData combines them with pointToPhoneData and getDisplayName.
 */
package com.pelrelio.btsdc;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Util
{
    /**
     * Opens the helper's database, inserts the row or replaces any row it conflicts with, and
     * closes the database again for each call. The returned row id is -1 when the insert fails.
     */
    public static long writeToDatabase(Context context, String table, ContentValues cv)
    {
        DbOpenHelper helper = new DbOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        long _id = db.replace(table, null, cv);
        db.close();
        return _id;
    }
    
    public static Uri getContactUri(int contactId)
    {
        return Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));
    }
    
    public static Uri getContactDataUri(Uri contactUri)
    {
        return Uri.withAppendedPath(contactUri, Contacts.Data.CONTENT_DIRECTORY);
    }
    
    public static Uri getContactPhotoUri(Uri contactUri)
    {
        return Uri.withAppendedPath(contactUri, Photo.CONTENT_DIRECTORY);
    }
    
    /**
     * Reads the display name from the first row of the query. An unavailable cursor or an empty
     * result gives an empty string rather than null.
     */
    public static String getDisplayName(ContentResolver cr, Uri contactDataUri)
    {
        Cursor c;
        String name = "";
        
        c = cr.query(contactDataUri, new String[]
            { Contacts.DISPLAY_NAME }, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
                name = c.getString(0);
            
            c.close();
        }
        return name;
    }
    
    // Contact data sequence:
    // 0 Number type,
    // 1 Number type label,
    // 2 Number
    private static Cursor pointToPhoneData(ContentResolver cr, Uri contactDataUri, int phoneId)
    {
        // Selecting on the data row's _ID narrows the query to the one phone entry picked earlier,
        // so at most one row is expected.
        return cr.query(contactDataUri, new String[]
            {
                Phone.TYPE, Phone.LABEL, Phone.NUMBER
            }, Phone._ID + "=?", new String[]
            {
                String.valueOf(phoneId)
            }, null);
    }
    
    /**
     * @return HashMap key: _id, ContactId, PhoneId, Photo, Name, TypeLabel, Data
     */
    public static HashMap<String, Object> getContactData(Context context, Cursor cursor)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The cursor must already sit on a row that has _id, contact_id and phone_id columns; this
        // method does not move it.
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        int cid = cursor.getInt(cursor.getColumnIndex("contact_id"));
        int pid = cursor.getInt(cursor.getColumnIndex("phone_id"));
        
        data.put("_id", _id);
        data.put("ContactId", cid);
        data.put("PhoneId", pid);
        
        // Ids of zero or less mark an unassigned entry, so only the three ids go into the map and
        // no contact lookup is made.
        if (cid > 0 && pid > 0)
        {
            ContentResolver cr = context.getContentResolver();
            Uri contactUri = getContactUri(cid);
            Uri dataUri = getContactDataUri(contactUri);
            
            Cursor c = pointToPhoneData(cr, dataUri, pid);
            if (c.moveToFirst())
            {
                data.put("Photo", getContactPhotoUri(contactUri));
                data.put("Name", getDisplayName(cr, dataUri));
                int type = c.getInt(0);
                // getTypeLabel turns the numeric type into a localized label, using the custom
                // label from column 1 when the type is a custom one.
                String label = (String) Phone.getTypeLabel(context.getResources(), type, c.getString(1));
                data.put("TypeLabel", label);
                data.put("Data", c.getString(2));
            }
            else
            {
                // The stored phone entry was not found in the contact's data, so both ids are
                // reset to 0, the value the check above treats as unassigned. Photo, Name,
                // TypeLabel and Data stay absent from the map.
                data.put("ContactId", 0);
                data.put("PhoneId", 0);
            }
            c.close();
        }
        
        return data;
    }
    
    /**
     * @return ArrayList: HashMap key: PhoneId, TypeLabel, Data
     */
    public static ArrayList<HashMap<String, Object>> getDataListFromPhoneContact(
            Context context,
            int requestCode,
            Uri dataUri)
    {
        ContentResolver cr = context.getContentResolver();

        // Only rows of the phone MIME type are kept, so other data such as e-mail rows are
        // skipped, and sorting by type groups the numbers by kind. The column order here fixes the
        // indexes 0 to 3 read below.
        Cursor c = cr.query(dataUri,
                new String[]
                {
                    Data._ID, Phone.TYPE, Phone.LABEL, Phone.NUMBER
                },
                Data.MIMETYPE + "=?",
                new String[]
                {
                    Phone.CONTENT_ITEM_TYPE
                },
                Phone.TYPE + " ASC");
        
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        
        // An empty result leaves the list empty rather than null.
        if (c.moveToFirst())
        {
            do
            {
                HashMap<String, Object> phone = new HashMap<String, Object>();
                phone.put("PhoneId", c.getInt(0));
                int type = c.getInt(1);
                String label = (String) Phone.getTypeLabel(context.getResources(), type, c.getString(2));
                phone.put("TypeLabel", label);
                phone.put("Data", c.getString(3));
                list.add(phone);
            } while(c.moveToNext());
        }
        
        c.close();
        
        return list;
    }
    
    public static boolean hasPairedWith(String macOui, String namePrefix)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Matches on both the address prefix and the name prefix; a bonded device whose name is
        // not known yet does not match.
        Set<BluetoothDevice> paired = btAdapter.getBondedDevices();
        
        for (BluetoothDevice device : paired)
        {
            if (device.getAddress().startsWith(macOui) &&
                null != device.getName() && device.getName().startsWith(namePrefix))
                return true;
        }
        return false;
    }
    
    public static void call(Context context, String phone)
    {
        // ACTION_CALL places the call directly instead of opening the dialer. The new-task flag
        // lets this start from a context that is not an Activity, such as a service or receiver.
        Intent dialup = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        dialup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialup);
    }
    
    public static String[] getKeyFunctionStrings(Context context, SharedPreferences preferences)
    {
        // The index is the key number: key 0 is always EMERGENCY, keys 1 to 8 are always
        // SPEED_DIAL, and only key 9 follows the KEY9_FUNCTION preference. The names are parsed
        // back with KeyFunctions.valueOf in getKeyConfigs.
        String[] func = new String[10];
        
        func[0] = KeyFunctions.EMERGENCY.name();
        
        for (int i = 1; i < 9; ++i)
            func[i] = KeyFunctions.SPEED_DIAL.name();
        
        func[9] = getFormalKeyFunctionName(
                preferences.getString("KEY9_FUNCTION", null),
                context.getResources());
        
        return func;
    }
    
    public static String getFormalKeyFunctionName(String preferenceValue, Resources res)
    {
        // The preference holds one entry of button_9_functions, and its position in that array
        // picks the enum constant with the same ordinal, so the array and KeyFunctions must list
        // functions in the same order. For example, a value equal to the array's third entry
        // yields KeyFunctions.values()[2].
        if (preferenceValue != null)
        {
            String[] func_list = res.getStringArray(R.array.button_9_functions);
            for (int i = 0; i < func_list.length; ++i)
                if (func_list[i].equals(preferenceValue))
                    return KeyFunctions.values()[i].name();
        }
        
        // A missing preference or a value not found in the array falls back to SPEED_DIAL.
        return KeyFunctions.SPEED_DIAL.name();
    }
    
    public static byte[] getKeyConfigs(Context context, SharedPreferences preferences)
    {
        String[] func_str = getKeyFunctionStrings(context, preferences);
        // Ten keys share five bytes, one 4-bit config per key.
        byte[] config = new byte[5];
        
        // For i = 2, keys 4 and 5 land in config[2]: key 4's config in bits 0-3 and key 5's in
        // bits 4-7. A config above 15 loses its upper bits to the mask or to the byte cast.
        for (int i = 0; i < 5; ++i)
        {
            // Lower 4-bit means key 2*i
            config[i] = (byte) (KeyFunctions.valueOf(func_str[i * 2]).getConfig() & 0xF);
            // Higher 4-bit means key 2*i + 1
            config[i] |= (KeyFunctions.valueOf(func_str[i * 2 + 1]).getConfig() << 4);
        }
        
        return config;
    }
    
    private static char getKeyNumber(byte b1, byte b2)
    {
        // Joins the two bytes into one bitmask, b1 as bits 0-7 and b2 as bits 8-15, and returns
        // the digit of the lowest set bit among bits 0-9. For example, b1 = 0x04 with b2 = 0 sets
        // only bit 2 and gives '2'; b1 = 0 with b2 = 0x01 sets bit 8 and gives '8'.
        int keyBits = ((b2 << 8) | b1);
        char key = '0';
        
        for (int i = 0; i < 10; ++i)
        {
            if ((keyBits & 1) == 1)
                return (char) (key + i);
            else
                keyBits = keyBits >> 1;
        }
        
        // No set bit among the ten key positions gives the char 0xFFFF, which is not a digit.
        return 0xFFFF;
    }
    
    public static HashMap<String, Object> parseSpeedDialData(byte[] data)
    {
        HashMap<String, Object> kv = null;

        // The pattern fixes a 14-character frame: a five-character header at 0-4, three arbitrary
        // bytes at 5-7, 'v' at 8, a three-digit voltage from 000 to 399 at 9-11, a result flag of
        // 'A' or 'N' at 12 and ';' at 13. matches() needs the whole array to fit, so an extra byte
        // rejects the frame.
        boolean matches = (new String(data).matches("SD1>#.{3}v[0-3][0-9]{2}[AN];"));
        // Byte 7 must equal bytes 5 and 6 plus 35 in byte arithmetic; for example, bytes 5 and 6
        // of 0x02 and 0x00 require byte 7 to be 37. Testing matches first keeps data[7] from being
        // read on a frame that is too short.
        boolean checksum = matches && (data[7] == (byte) (data[5] + 35 + data[6]));
        
        if (matches && checksum)
        {
            // A frame that fails either test returns null, so callers must check for null before
            // reading the map.
            kv = new HashMap<String, Object>();
            
            kv.put("KEY_NUMBER", getKeyNumber(data[5], data[6]));
            // Example: the digits "255" at indexes 9-11 give 255, which getBatteryIconResourceId
            // maps to batt_4.
            kv.put("BATTERY_VOLTAGE", Integer.parseInt(new String(data, 9, 3)));
            kv.put("TRANS_RESULT", (char)data[12]);
        }

        return kv;
    }
    
    // battery 1, 2, 3, 4, 5, full
    public static int getBatteryIconResourceId(int voltage)
    {
        // The levels step by 10 from 220 upward: for example, 265 gives batt_5, 270 or more gives
        // batt_full, and anything below 220 gives batt_empty.
        return voltage >= 270 ?
                R.drawable.batt_full   :
            voltage >= 260 ?
                R.drawable.batt_5      :
            voltage >= 250 ?
                R.drawable.batt_4      :
            voltage >= 240 ?
                R.drawable.batt_3      :
            voltage >= 230 ?
                R.drawable.batt_2      :
            voltage >= 220 ?
                R.drawable.batt_1      :
                R.drawable.batt_empty;
    }
    
    public static int getCallState(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns one of TelephonyManager's CALL_STATE_ values.
        return tm.getCallState();
    }
    
    public static boolean hasHeadset(AudioManager am)
    {
        // From Ice Cream Sandwich on, the Bluetooth headset profile's connection state is checked;
        // earlier versions fall back to whether SCO audio is on. A wired headset counts in both
        // cases.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                ? (Util.isConnectedToBtHeadset() | am.isWiredHeadsetOn())
                : (am.isBluetoothScoOn() | am.isWiredHeadsetOn());
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static boolean isConnectedToBtHeadset()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks for the adapter-wide headset profile state, so any connected headset device counts.
        int state = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
        return BluetoothHeadset.STATE_CONNECTED == state;
    }
}
