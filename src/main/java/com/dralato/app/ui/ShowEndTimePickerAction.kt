/*
 * Click action that asks for the end time picker by setting the shared showEndTimePicker flag to
 * true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Lambda

internal class ShowEndTimePickerAction(private val showEndTimePicker: MutableState<Boolean>) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showEndTimePicker.value = true
    }
}
