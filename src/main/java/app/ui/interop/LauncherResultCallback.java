package app.ui.interop;

import androidx.activity.result.c_2;
import androidx.activity.result.d_2;
import androidx.compose.runtime.State;

public final class LauncherResultCallback extends c_2 {
    public final LauncherHolder launcher;
    public final State callbackState;

    public LauncherResultCallback(LauncherHolder launcherHolder, State state) {
        this.launcher = launcherHolder;
        this.callbackState = state;
    }

    /**
     * Forwards the result to the held launcher. The launcher must be set before the first result
     * arrives, or this throws IllegalStateException.
     */
    @Override
    public final void a(Object obj) {
        d_2 heldLauncher = this.launcher.launcher;
        if (heldLauncher != null) {
            heldLauncher.a(obj);
        } else {
            if (heldLauncher == null) {
                throw new IllegalStateException("Launcher has not been initialized");
            }
        }
    }
}
