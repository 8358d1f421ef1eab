package com.elnelor.en3gdeng6;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
