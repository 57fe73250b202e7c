/*
 * A Runnable that carries one object and one int and, when run, hands them to one of three
 * actions: a WiFiAwareManager status handler, method a on a j_2, or a close pass over a set of
 * z0_2 sessions.
 */
package com.dralato.app.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import q.z0_2;

import z.O;
import z.j_2;

// kind selects which of the merged lambda bodies this instance runs
public final class DeferrableCloseTask implements Runnable {
    public final int kind;
    public final Object value;
    public final int target;

    /**
     * The second argument becomes target and the third becomes kind, so the int order differs from
     * the field order.
     */
    public DeferrableCloseTask(Object obj, int i, int i2) {
        this.kind = i2;
        this.value = obj;
        this.target = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WiFiAwareManager.handleStatusCode((WiFiAwareManager) this.value, this.target);
                return;
            case 1:
                ((j_2) this.value).a(this.target);
                return;
            default:
                Object obj = this.value;
                int i = this.target;
                // Here value must be a LinkedHashSet of z0_2, and iteration follows insertion
                // order.
                for (z0_2 session : (LinkedHashSet<z0_2>) obj) {
                    if (i == 5) {
                        // The m() check, the q null check and the a() call on each O all run while
                        // holding session.p's monitor.
                        synchronized (session.p) {
                            if (session.m() && session.q != null) {
                                session.l("Close DeferrableSurfaces for CameraDevice error.");
                                for (O surface : (ArrayList<O>) session.q) {
                                    surface.a();
                                }
                            }
                        }
                    } else {
                        // Throws NullPointerException if the set holds a null element.
                        session.getClass();
                    }
                }
                return;
        }
    }
}
