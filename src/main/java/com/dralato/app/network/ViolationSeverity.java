/*
 * Four severity levels, each tied to a fixed point value that getPoints returns.
 */
package com.dralato.app.network;

public enum ViolationSeverity {
    /**
     * Points rise with declaration order, 1, 3, 10, 25, so ordinal order and point order agree.
     */
    MINOR(1),
    MODERATE(3),
    SEVERE(10),
    CRITICAL(25);

    public static kotlin.enums.EnumEntries<ViolationSeverity> getEntries() {
        return entries;
    }

    private static final kotlin.enums.EnumEntries<ViolationSeverity> entries;
    private final int points;

    ViolationSeverity(int points) {
        this.points = points;
    }

    public final int getPoints() {
        return this.points;
    }

    static {
        entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
}
