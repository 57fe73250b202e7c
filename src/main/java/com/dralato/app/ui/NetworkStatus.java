/*
 * Three status colours; getEntries returns a raw EnumEntries, so callers read elements as Object
 * and must cast.
 */
package com.dralato.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NetworkStatus {
    RED,
    ORANGE,
    GREEN;

    public static EnumEntries getEntries() {
        return entries;
    }

    private static final EnumEntries entries;

    static {
        entries = EnumEntriesKt.enumEntries(NetworkStatus.values());
    }
}
