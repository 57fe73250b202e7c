package com.dralato.app.ui;

import o1.a_2;

/**
 * Ordinals follow declaration order, so reordering changes any stored sort choice.
 */
public enum AchievementSort {
    DEFAULT,
    A_Z,
    Z_A,
    DATE_NEWEST,
    DATE_OLDEST,
    RARITY_HIGH,
    RARITY_LOW;

    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(AchievementSort.values());
    }
}
