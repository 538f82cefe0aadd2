package com.app.dianzi.camera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
