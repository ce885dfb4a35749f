package com.brivelin.android.mouseControl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
