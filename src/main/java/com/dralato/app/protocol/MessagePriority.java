package com.dralato.app.protocol;

import o1.a_2;

/**
 * Declaration order sets ordinals, so reordering changes any persisted or compared ordinal.
 */
public enum MessagePriority {
    NORMAL,
    LOW,
    EMERGENCY;

    /**
     * Returns the single list built when the class loads.
     */
    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(MessagePriority.values());
    }
}
