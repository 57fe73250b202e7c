/*
 * Eight settings pages, with MAIN first at ordinal 0; getEntries returns them as a raw EnumEntries
 * built once at class load.
 */
package com.dralato.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SettingsPage {
    MAIN,
    ACCOUNT,
    ACHIEVEMENTS,
    UI,
    PRIVACY,
    BACKGROUND,
    BACKUP,
    ADVANCED;

    public static EnumEntries getEntries() {
        return entries;
    }

    private static final EnumEntries entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
