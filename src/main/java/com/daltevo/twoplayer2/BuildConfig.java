package com.daltevo.twoplayer2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
