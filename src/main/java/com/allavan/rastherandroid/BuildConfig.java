package com.allavan.rastherandroid;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
