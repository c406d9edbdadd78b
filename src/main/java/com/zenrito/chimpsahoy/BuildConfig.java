package com.zenrito.chimpsahoy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
