/*
 * Keeps one instance for the whole process, reached through getInstance or shared; init stores a
 * Context, and decode returns exactly the string it was given.
 */
package com.selnemex.forel.skumbria.strings;

import android.content.Context;

/**
 * Hands out the app's hidden strings. This build keeps them hidden: decode returns its argument
 * unchanged.
 */
public final class ObfuscatedStrings {
    private static final ObfuscatedStrings INSTANCE = new ObfuscatedStrings();

    public Context context;

    public static ObfuscatedStrings getInstance() {
        return INSTANCE;
    }

    public static ObfuscatedStrings shared() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public String decode(String s) {
        return s;
    }
}
