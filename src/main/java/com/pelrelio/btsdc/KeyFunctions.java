package com.pelrelio.btsdc;

/**
 * Lists the key functions, each pairing a numeric id with a mask of KeyConfigValues flags.
 */
public enum KeyFunctions {
	SPEED_DIAL(0,0),
	/**
	 * The mask is a bitwise OR: 0x1 | 0x2 gives 3.
	 */
	FIND_PHONE(1,KeyConfigValues.CONNECTING_RETRY | KeyConfigValues.KEEPING_POWER),
	RECALL(2,0),
	RECORD(3,0),
	TAKE_PHOTO(4,0),
	EMERGENCY(0xff,0);

	private int mId, mConfig;

	private KeyFunctions(int id, int config) {
		mId = id;
		mConfig = config;
	}

	public int getId() {
		return mId;
	}

	public int getConfig() {
		return mConfig;
	}
}
