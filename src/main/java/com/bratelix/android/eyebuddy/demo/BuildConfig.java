package com.bratelix.android.eyebuddy.demo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
