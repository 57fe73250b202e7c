package com.dralato.app.database;

import enums.EnumEntries;

import helpers.EnumEntriesBuilder;

/**
 * Delivery state of a message, moving from PENDING to either SENT or FAILED.
 */
public enum MessageStatus {
    PENDING,
    SENT,
    FAILED;

    private static final EnumEntries<com.dralato.app.database.MessageStatus> $ENTRIES = EnumEntriesBuilder.entriesOf(values());

    public static EnumEntries<com.dralato.app.database.MessageStatus> getEntries() {
        return $ENTRIES;
    }
}
