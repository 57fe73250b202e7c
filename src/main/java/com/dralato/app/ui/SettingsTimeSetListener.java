/*
 * Time picker listener that forwards the chosen hour and minute, together with stored preferences
 * and three MutableState holders, to one of two SettingsScreenKt handlers.
 */
package com.dralato.app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.compose.runtime.MutableState;

import com.dralato.app.util.UserPreferences;

// kind selects which of the merged lambda bodies this instance runs
public final class SettingsTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final UserPreferences preferences;
    public final MutableState hourState;
    public final MutableState minuteState;
    public final MutableState summaryState;

    /**
     * The three MutableState arguments are hour, minute, then summary; they share one raw type, so
     * swapping them still compiles. The last int is kind: 0 calls applyTimePickerSelection and any
     * other value calls applyTimePickerChange.
     */
    public SettingsTimeSetListener(UserPreferences userPreferences, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, int i) {
        this.kind = i;
        this.preferences = userPreferences;
        this.hourState = mutableState;
        this.minuteState = mutableState2;
        this.summaryState = mutableState3;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        switch (this.kind) {
            case 0:
                SettingsScreenKt.applyTimePickerSelection(this.preferences, this.hourState, this.minuteState, this.summaryState, timePicker, hourOfDay, minute);
                return;
            default:
                SettingsScreenKt.applyTimePickerChange(this.preferences, this.hourState, this.minuteState, this.summaryState, timePicker, hourOfDay, minute);
                return;
        }
    }
}
