package com.dralato.app.ui;

import o1.a_2;

/**
 * Ordinals follow declaration order; MAIN comes first at ordinal 0.
 */
public enum SettingsPage {
    MAIN,
    ACCOUNT,
    ACHIEVEMENTS,
    UI,
    PRIVACY,
    BACKGROUND,
    BACKUP,
    ADVANCED;

    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(values());
    }
}
