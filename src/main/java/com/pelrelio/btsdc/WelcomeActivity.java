package com.pelrelio.btsdc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown from the speed-dial menu until an SD1 has been paired: tells the user to pair it first.
 */
public class WelcomeActivity extends Activity {
	/**
	 * Shows the layout only; it keeps no state and starts nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}
}
