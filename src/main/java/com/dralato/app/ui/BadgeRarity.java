package com.dralato.app.ui;

import o1.a_2;

/**
 * Constants are listed from most common to rarest, so ordinal order matches rarity order.
 */
public enum BadgeRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY;

    public static g1.a_2 getEntries() {
        return entries;
    }

    private static final g1.a_2 entries;

    static {
        entries = a_2.i(BadgeRarity.values());
    }
}
