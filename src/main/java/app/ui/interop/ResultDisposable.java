package app.ui.interop;

import lang.UnitValue;

import androidx.activity.c_2;
import androidx.activity.result.d_2;
import androidx.compose.runtime.DisposableEffectResult;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Compose effect cleanup. kind decides how payload is cast, so payload must be a LauncherHolder
 * for kind 0 and a LauncherBackCallback otherwise.
 */
public final class ResultDisposable implements DisposableEffectResult {
    public final int kind;
    public final Object payload;

    public ResultDisposable(Object obj, int i) {
        this.kind = i;
        this.payload = obj;
    }

    // Kind 0 unregisters the held launcher; any other kind cancels the back callback's cancellables.
    @Override
    public final void dispose() {
        UnitValue unitValue;
        switch (this.kind) {
            case 0:
                LauncherHolder launcherHolder = (LauncherHolder) this.payload;
                d_2 heldLauncher = launcherHolder.launcher;
                if (heldLauncher != null) {
                    heldLauncher.b();
                    unitValue = UnitValue.INSTANCE;
                } else {
                    unitValue = null;
                }
                // A launcher that is still unset throws here, so disposing before it is set fails
                // loudly.
                if (unitValue == null) {
                    throw new IllegalStateException("Launcher has not been initialized");
                }
                return;
            default:
                LauncherBackCallback launcherBackCallback = (LauncherBackCallback) this.payload;
                // CopyOnWriteArrayList iterates a snapshot, so list changes made during cancel()
                // do not disturb this loop.
                for (c_2 cancellable : (CopyOnWriteArrayList<c_2>) launcherBackCallback.b) {
                    cancellable.cancel();
                }
                return;
        }
    }
}
