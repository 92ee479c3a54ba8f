package com.torvevia.android.carbcounter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
