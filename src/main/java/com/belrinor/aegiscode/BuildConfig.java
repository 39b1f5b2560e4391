package com.belrinor.aegiscode;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
