/*
 * Runnable that defers one of three static actions, each taking only the stored WiFiAwareManager.
 */
package com.dralato.app.network;

// kind selects which of the merged lambda bodies this instance runs
public final class WiFiAwareTask implements Runnable {
    public final int kind;
    public final WiFiAwareManager manager;

    /**
     * The int picks the action: 0 runs runScheduledAction, 1 runs runDelayedAction, and any other
     * value runs refreshPeersFromLambda.
     */
    public WiFiAwareTask(WiFiAwareManager wiFiAwareManager, int i) {
        this.kind = i;
        this.manager = wiFiAwareManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WiFiAwareManager.runScheduledAction(this.manager);
                return;
            case 1:
                WiFiAwareManager.runDelayedAction(this.manager);
                return;
            default:
                WiFiAwareManager$performHealthCheck$testCallback$1.refreshPeersFromLambda(this.manager);
                return;
        }
    }
}
