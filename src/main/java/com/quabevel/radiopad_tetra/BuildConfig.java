package com.quabevel.radiopad_tetra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
