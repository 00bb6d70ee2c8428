/*
 * Starts the app the way a launcher does, by resolving the manifest's MAIN/LAUNCHER activity, and
 * checks a fresh start. On first launch the speed-dial grid shows nine tiles, each with its
 * numbered image, and the emergency-list menu leads to WelcomeActivity while no SD1 is paired.
 * tile is also used by the other grid tests as the text form of a tile.
 */
package com.pelrelio.btsdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher would and prints what the speed-dial grid shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Resolves the manifest's MAIN/LAUNCHER activity and starts it. */
	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// Loads whatever class the resolved activity info names, so the test follows the manifest
		// rather than a fixed class.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// Passing the main intent gives the activity the same getIntent() as a launcher start.
		return Robolectric.buildActivity(launcher, main).setup().get();
	}

	/** What tile i shows: its image's resource name, then its visible texts. */
	static String tile(Activity grid, int i) {
		GridView gv = grid.findViewById(R.id.speed_dial_grid);
		// Builds a fresh view from the adapter instead of reading on-screen children, so any tile
		// can be read without layout.
		View v = gv.getAdapter().getView(i, null, gv);
		ImageView iv = v.findViewById(R.id.contact_photo);
		int res = shadowOf(iv.getDrawable()).getCreatedFromResId();
		// getCreatedFromResId gives -1 for a drawable not loaded from a resource, such as a
		// contact photo, and that case is written as "photo".
		StringBuilder s = new StringBuilder(res == -1 ? "photo" : grid.getResources().getResourceEntryName(res));
		for (int id : new int[] { R.id.contact_name, R.id.phone_type }) {
			TextView tv = v.findViewById(id);
			// Hidden texts are skipped, so an empty tile renders as just its image name, for
			// example key_1.
			if (tv.getVisibility() == View.VISIBLE)
				s.append(" | ").append(tv.getText());
		}
		return s.toString();
	}

	@Test
	public void launcherShowsNineNumberedTiles() throws Exception {
		Activity grid = launch();
		assertEquals(SpeedDialActivity.class, grid.getClass());
		GridView gv = grid.findViewById(R.id.speed_dial_grid);
		assertEquals(9, gv.getCount());
		for (int i = 0; i < 9; i++) {
			System.out.println("tile " + (i + 1) + ": " + tile(grid, i));
			// With nothing saved, tile i+1 shows key_1 through key_9.
			assertEquals("key_" + (i + 1), tile(grid, i));
		}
	}

	@Test
	public void menuOpensWelcomeUntilAnSd1IsPaired() throws Exception {
		Activity grid = launch();
		shadowOf(grid).clickMenuItem(R.id.menu_EmergencyList);
		Intent next = shadowOf(grid).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// Building WelcomeActivity with that intent checks that its layout inflates.
		Robolectric.buildActivity(WelcomeActivity.class, next).setup();
	}
}
