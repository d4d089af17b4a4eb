package com.telrelin.ledmusic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
