package com.pelrelio.btsdc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
