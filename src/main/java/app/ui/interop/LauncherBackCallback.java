package app.ui.interop;

import androidx.activity.t_2;
import androidx.compose.runtime.State;

import functions.DialogFactory;

public final class LauncherBackCallback extends t_2 {
    public final State callbackState;

    public LauncherBackCallback(boolean z, State state) {
        super(z);
        this.callbackState = state;
    }

    /**
     * Reads the state on every call, so the latest DialogFactory is invoked.
     */
    @Override
    public final void b() {
        ((DialogFactory) this.callbackState.getValue()).invoke();
    }
}
