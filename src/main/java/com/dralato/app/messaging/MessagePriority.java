package com.dralato.app.messaging;

import o1.a_2;

/**
 * Declaration order sets each constant's ordinal, so reordering changes any stored or compared
 * ordinal values.
 */
public enum MessagePriority {
    NORMAL,
    LOW,
    EMERGENCY;

    /**
     * Returns the same list on every call, built once when the class loads.
     */
    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(MessagePriority.values());
    }
}
