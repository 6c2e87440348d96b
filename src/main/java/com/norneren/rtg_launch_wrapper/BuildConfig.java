package com.norneren.rtg_launch_wrapper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
