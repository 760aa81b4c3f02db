package com.veltemex.barometer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
