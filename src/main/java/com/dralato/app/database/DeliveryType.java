package com.dralato.app.database;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum DeliveryType {
    UNKNOWN,
    DIRECT,
    MESH;

    /**
     * Built once from values(). getEntries returns this same list on every call.
     */
    private static final EnumEntries<DeliveryType> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DeliveryType> getEntries() {
        return entries;
    }
}
