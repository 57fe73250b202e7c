package com.dralato.app.ui;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

// kind selects which of the merged lambda bodies this instance runs
public final class DralatoLifecycleObserver implements LifecycleEventObserver {
    public final int kind;
    public final Object target;

    public DralatoLifecycleObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Kind 0 needs a DralatoViewModel target and every other kind needs a MutableState,
        // otherwise the cast throws.
        switch (this.kind) {
            case 0:
                DralatoAppKt$DralatoApp$19.onLifecycleEvent((DralatoViewModel) this.target, owner, event);
                return;
            default:
                DralatoAppKt$DralatoApp$22.onLifecycleEvent((MutableState) this.target, owner, event);
                return;
        }
    }
}
