package com.eldero.android.androidswannsmart;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
