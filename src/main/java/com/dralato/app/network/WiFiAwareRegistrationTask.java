/*
 * Runnable that defers one of two WiFiAwareManager setup routines, each given the same manager,
 * m1.a_2 state and m1.c_2 handler.
 */
package com.dralato.app.network;

// The argument order of the constructor decides which body run() executes
public final class WiFiAwareRegistrationTask implements Runnable {
    public final int kind;
    public final WiFiAwareManager manager;
    public final m1.a_2 state;
    public final m1.c_2 handler;

    /**
     * State before handler sets kind 1, so run() calls initializeWithCallbacks.
     */
    public WiFiAwareRegistrationTask(WiFiAwareManager wiFiAwareManager, m1.a_2 state, m1.c_2 handler) {
        this.kind = 1;
        this.manager = wiFiAwareManager;
        this.state = state;
        this.handler = handler;
    }

    /**
     * Handler before state sets kind 0, so run() calls runWithCallbacks; the compiler picks the
     * constructor by the two argument types.
     */
    public WiFiAwareRegistrationTask(WiFiAwareManager wiFiAwareManager, m1.c_2 handler, m1.a_2 state) {
        this.kind = 0;
        this.manager = wiFiAwareManager;
        this.handler = handler;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WiFiAwareManager.runWithCallbacks(this.manager, this.state, this.handler);
                return;
            // Reached only by kind 1, since the two constructors set no other value.
            default:
                m1.a_2 state = this.state;
                m1.c_2 handler = this.handler;
                WiFiAwareManager$registerStateChangeReceiver$2.initializeWithCallbacks(this.manager, state, handler);
                return;
        }
    }
}
