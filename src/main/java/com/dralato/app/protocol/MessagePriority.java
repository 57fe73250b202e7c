/*
 * Three priorities with the same names and order as the messaging package's enum, but a separate
 * type, so values convert only by name or ordinal.
 */
package com.dralato.app.protocol;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MessagePriority {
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
