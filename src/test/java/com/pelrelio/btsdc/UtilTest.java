/*
 * Checks Util's parsing of SD1 reply frames built by SpeedDialServiceTest.reply, and the five
 * key-setting bytes built from preferences. A valid frame gives KEY_NUMBER as a char,
 * BATTERY_VOLTAGE as an int and TRANS_RESULT as a char. Frames that are wrong in checksum, header,
 * voltage, result or length parse to null.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrelio.btsdc.service.SpeedDialServiceTest;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void framesFollowTheirPatternAndChecksum() {
		HashMap<String, Object> kv = Util.parseSpeedDialData(SpeedDialServiceTest.reply(8, "265", 'N'));
		// reply(8, ...) sets bit 8 in the key bytes, which comes back as '8'.
		assertEquals('8', kv.get("KEY_NUMBER"));
		assertEquals(265, kv.get("BATTERY_VOLTAGE"));
		assertEquals('N', kv.get("TRANS_RESULT"));
		assertEquals('7', Util.parseSpeedDialData(SpeedDialServiceTest.reply(7, "300", 'A')).get("KEY_NUMBER"));
		byte[] noKey = SpeedDialServiceTest.reply(0, "265", 'A');
		// Clearing byte 5 leaves no key bit set, and byte 7 is set to what reply's checksum gives
		// for two zero key bytes, so the frame still checks out. The missing key then reads as
		// (char) 0xFFFF.
		noKey[5] = 0;
		noKey[7] = 35;
		assertEquals((char) 0xFFFF, Util.parseSpeedDialData(noKey).get("KEY_NUMBER"));

		byte[] badSum = SpeedDialServiceTest.reply(2, "265", 'A');
		badSum[7]++;
		byte[] badHeader = SpeedDialServiceTest.reply(2, "265", 'A');
		badHeader[3] = '<';
		// Each frame is wrong in one way only: checksum, header byte, voltage 465, result 'X', or
		// cut to 13 bytes.
		for (byte[] bad : new byte[][] { badSum, badHeader, SpeedDialServiceTest.reply(2, "465", 'A'),
				SpeedDialServiceTest.reply(2, "265", 'X'), Arrays.copyOf(SpeedDialServiceTest.reply(2, "265", 'A'), 13) })
			assertNull(Util.parseSpeedDialData(bad));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Fixture.app());
		// Unset, the value is five zero bytes. Find Phone sets the last byte to 0x30, and an
		// unrecognised value such as Recall falls back to zeros.
		assertArrayEquals(new byte[5], Util.getKeyConfigs(Fixture.app(), prefs));
		prefs.edit().putString("KEY9_FUNCTION", "Find Phone").commit();
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x30 }, Util.getKeyConfigs(Fixture.app(), prefs));
		prefs.edit().putString("KEY9_FUNCTION", "Recall").commit();
		assertArrayEquals(new byte[5], Util.getKeyConfigs(Fixture.app(), prefs));
	}
}
