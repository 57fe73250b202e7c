/*
 * Names twenty-two kinds of rule breaks, covering oversized fields, excess counts, invalid
 * formats, expiry and version mismatch; it holds no severity or points of its own.
 */
package com.dralato.app.network;

public enum ViolationType {
    /**
     * Ordinals run from 0 to 21 in this order, so inserting a constant shifts every later ordinal.
     */
    OVERSIZED_USERNAME,
    OVERSIZED_SIGNATURE,
    OVERSIZED_PUBLIC_KEY,
    KEY_SIGNATURE_MISMATCH,
    KE_NO_RESPONSE,
    EXCESSIVE_CHUNK_COUNT,
    OVERSIZED_CHUNK,
    TOTAL_BUFFER_EXCEEDED,
    EXPIRED_CHUNK_BUFFER,
    OVERSIZED_GROUP_NAME,
    OVERSIZED_GROUP_KEY,
    OVERSIZED_ENCRYPTED_KEY,
    OVERSIZED_IV,
    EXCESSIVE_RM_LIST,
    EXCESSIVE_RA_LIST,
    INVALID_HASH_FORMAT,
    EXCESSIVE_BATCH_SIZE,
    INVALID_JSON,
    INVALID_SIGNATURE,
    INVALID_TTL,
    EXPIRED_MESSAGE,
    PROTOCOL_VERSION_MISMATCH;

    public static kotlin.enums.EnumEntries<ViolationType> getEntries() {
        return entries;
    }

    private static final kotlin.enums.EnumEntries<ViolationType> entries;

    static {
        entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
}
