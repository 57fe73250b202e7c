package com.dralato.app.ui;

import o1.a_2;

/**
 * Order runs from RED to GREEN, so ordinal comparisons follow that order.
 */
public enum NetworkStatus {
    RED,
    ORANGE,
    GREEN;

    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(NetworkStatus.values());
    }
}
