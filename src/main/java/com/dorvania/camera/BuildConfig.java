package com.dorvania.camera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
