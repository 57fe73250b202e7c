package com.dralato.app.ui;

import o1.a_2;

/**
 * Declaration order sets each ordinal; ALL comes first.
 */
public enum AchievementShowFilter {
    ALL,
    EARNED,
    UNEARNED;

    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(AchievementShowFilter.values());
    }
}
