package com.IxbeRel.MinionsJump;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
