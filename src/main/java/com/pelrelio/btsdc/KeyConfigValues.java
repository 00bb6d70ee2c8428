/*
 * Bit flags that can be combined with OR into a key configuration; NORMAL sets none.
 */
package com.pelrelio.btsdc;

public class KeyConfigValues {
	public static final int NORMAL=0;
	public static final int CONNECTING_RETRY = 0x1;
	public static final int KEEPING_POWER = 0x2;
	public static final int COMPOSITE_KEY = 0x4;	
	public static final int DELAY_CONNECTING = 0x8;
}
