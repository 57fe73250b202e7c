/*
 * Seven achievement sort orders; DEFAULT is ordinal 0, and getEntries returns them in declaration
 * order from a list built once.
 */
package com.dralato.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AchievementSort {
    DEFAULT,
    A_Z,
    Z_A,
    DATE_NEWEST,
    DATE_OLDEST,
    RARITY_HIGH,
    RARITY_LOW;

    public static EnumEntries<AchievementSort> getEntries() {
        return entries;
    }

    private static final EnumEntries<AchievementSort> entries;

    static {
        entries = EnumEntriesKt.enumEntries(AchievementSort.values());
    }
}
