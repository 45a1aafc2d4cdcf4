package com.braledex.dead2me;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
