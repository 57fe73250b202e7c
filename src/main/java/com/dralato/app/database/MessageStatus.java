/*
 * Lists the three delivery states a message can be in, PENDING, SENT and FAILED, with getEntries
 * returning them in declaration order.
 */
package com.dralato.app.database;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum MessageStatus {
    PENDING,
    SENT,
    FAILED;

    private static final EnumEntries<com.dralato.app.database.MessageStatus> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<com.dralato.app.database.MessageStatus> getEntries() {
        return entries;
    }
}
