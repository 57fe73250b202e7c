/*
 * Adapts three static boolean checks, two on WiFiAwareManager and one on RelayService, to a raw
 * Predicate, passing the tested object and the stored callback through unchanged.
 */
package com.dralato.app.network;

import com.dralato.app.relay.RelayService;

import java.util.function.Predicate;

// kind selects which of the merged predicate bodies this instance runs
public final class WiFiAwareFilter implements Predicate {
    public final int kind;
    public final m1.c_2 callback;

    public WiFiAwareFilter(m1.c_2 callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return WiFiAwareManager.shouldRemovePeer(obj, this.callback);
            case 1:
                return WiFiAwareManager.shouldRemoveSession(obj, this.callback);
            // Any kind other than 0 or 1 lands here.
            default:
                return RelayService.shouldCleanupChunkBuffer(obj, this.callback);
        }
    }
}
