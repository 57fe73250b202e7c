/*
 * Dialog dismiss listener that forwards the dialog and a Boolean-taking callback to one of two
 * SettingsScreenKt handlers.
 */
package com.dralato.app.ui;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// kind selects which of the merged lambda bodies this instance runs
public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Function1<Boolean, Unit> callback;

    /**
     * A kind of 0 routes to onDialogCancel; any other value routes to onDialogDismiss.
     */
    public SettingsDismissListener(Function1<Boolean, Unit> callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                SettingsScreenKt.onDialogCancel(this.callback, dialogInterface);
                return;
            default:
                SettingsScreenKt.onDialogDismiss(this.callback, dialogInterface);
                return;
        }
    }
}
