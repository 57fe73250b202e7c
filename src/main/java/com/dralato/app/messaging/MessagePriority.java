/*
 * Defines three message priorities and exposes them as one list built once at class load.
 */
package com.dralato.app.messaging;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MessagePriority {
    /**
     * NORMAL is ordinal 0 and LOW is ordinal 1, so ordinal and compareTo put LOW after NORMAL.
     */
    NORMAL,
    LOW,
    EMERGENCY;

    public static EnumEntries<MessagePriority> getEntries() {
        return entries;
    }

    private static final EnumEntries<MessagePriority> entries;

    static {
        entries = EnumEntriesKt.enumEntries(MessagePriority.values());
    }
}
