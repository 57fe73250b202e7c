/*
 * Five rarity tiers whose ordinals run from 0 for COMMON to 4 for LEGENDARY, so compareTo follows
 * that order.
 */
package com.dralato.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BadgeRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY;

    public static EnumEntries<BadgeRarity> getEntries() {
        return entries;
    }

    private static final EnumEntries<BadgeRarity> entries;

    static {
        entries = EnumEntriesKt.enumEntries(BadgeRarity.values());
    }
}
