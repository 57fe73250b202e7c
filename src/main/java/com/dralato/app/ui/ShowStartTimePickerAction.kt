/*
 * Click action that asks for the start time picker by setting the shared showStartTimePicker flag
 * to true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Lambda

internal class ShowStartTimePickerAction(private val showStartTimePicker: MutableState<Boolean>) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showStartTimePicker.value = true
    }
}
