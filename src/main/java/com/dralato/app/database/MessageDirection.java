package com.dralato.app.database;

import enums.EnumEntries;

import helpers.EnumEntriesBuilder;

/**
 * Direction of a message relative to this device, either SENT or RECEIVED.
 */
public enum MessageDirection {
    SENT,
    RECEIVED;

    private static final EnumEntries<com.dralato.app.database.MessageDirection> $ENTRIES = EnumEntriesBuilder.entriesOf(values());

    public static EnumEntries<com.dralato.app.database.MessageDirection> getEntries() {
        return $ENTRIES;
    }
}
