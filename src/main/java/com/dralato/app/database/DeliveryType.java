package com.dralato.app.database;

import enums.EnumEntryList;

import enumsupport.EnumEntriesBuilder;

public enum DeliveryType {
    UNKNOWN,
    DIRECT,
    MESH;

    /**
     * Built once from values(). getEntries returns this same list on every call.
     */
    private static final EnumEntryList $ENTRIES = EnumEntriesBuilder.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
