/*
 * Names the two directions a message can take, SENT and RECEIVED, and getEntries returns a list of
 * them built once.
 */
package com.dralato.app.database;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum MessageDirection {
    SENT,
    RECEIVED;

    private static final EnumEntries<com.dralato.app.database.MessageDirection> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<com.dralato.app.database.MessageDirection> getEntries() {
        return entries;
    }
}
