package com.bririnia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
