package com.bribedor.selnevia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
