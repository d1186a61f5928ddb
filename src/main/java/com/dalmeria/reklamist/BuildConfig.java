package com.dalmeria.reklamist;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
