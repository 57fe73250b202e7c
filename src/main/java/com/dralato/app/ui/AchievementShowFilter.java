/*
 * Three choices for which achievements are shown (all, earned or unearned), listed once at class
 * load through getEntries.
 */
package com.dralato.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AchievementShowFilter {
    ALL,
    EARNED,
    UNEARNED;

    public static EnumEntries<AchievementShowFilter> getEntries() {
        return entries;
    }

    private static final EnumEntries<AchievementShowFilter> entries;

    static {
        entries = EnumEntriesKt.enumEntries(AchievementShowFilter.values());
    }
}
