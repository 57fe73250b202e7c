/*
 * Holds composable lambdas as properties of one object, so each is created once and every read
 * returns the same instance. There are two shapes: RowScope receivers, which match slots such as a
 * Material 3 Button's content, and plain no-argument composables. All bodies are empty and emit no
 * UI except one, which draws a single Text. None reads outer state, so what each one draws never
 * depends on where it is called.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas used by the settings screen.
 */
internal object SettingsScreenLambdas {

    /**
     * The RowScope receiver lets a body use Row-only modifiers such as weight. This one emits
     * nothing, so the slot it fills lays out no children.
     */
    val lambda_1: @Composable RowScope.() -> Unit = { }
    val lambda_2: @Composable RowScope.() -> Unit = { }
    val lambda_3: @Composable () -> Unit = { }
    val lambda_4: @Composable () -> Unit = { }
    val lambda_5: @Composable () -> Unit = { }
    val lambda_6: @Composable () -> Unit = { }
    val lambda_7: @Composable () -> Unit = { }
    val lambda_8: @Composable RowScope.() -> Unit = { }
    val lambda_9: @Composable RowScope.() -> Unit = { }
    val lambda_10: @Composable () -> Unit = { }
    val lambda_11: @Composable () -> Unit = { }
    val lambda_12: @Composable () -> Unit = { }
    val lambda_13: @Composable () -> Unit = { }
    val lambda_14: @Composable () -> Unit = { }
    val lambda_15: @Composable () -> Unit = { }
    val lambda_16: @Composable () -> Unit = { }

    // Content of the button that accepts the SOS terms
    val enableSosAcceptButtonLabel: @Composable RowScope.() -> Unit = { Text("I Accept \u2014 Enable SOS") }
    /**
     * Each property is a separate instance even when the bodies match, so lambda_18 and lambda_1
     * differ by reference. Swapping one for the other in a slot counts as a changed parameter.
     */
    val lambda_18: @Composable RowScope.() -> Unit = { }
    val lambda_19: @Composable () -> Unit = { }
    val lambda_20: @Composable () -> Unit = { }
    val lambda_21: @Composable () -> Unit = { }
    val lambda_22: @Composable () -> Unit = { }
    val lambda_23: @Composable () -> Unit = { }
    val lambda_24: @Composable () -> Unit = { }
    val lambda_25: @Composable () -> Unit = { }
    val lambda_26: @Composable () -> Unit = { }
    val lambda_27: @Composable () -> Unit = { }
    val lambda_28: @Composable RowScope.() -> Unit = { }
    val lambda_29: @Composable () -> Unit = { }
    val lambda_30: @Composable () -> Unit = { }
    val lambda_31: @Composable RowScope.() -> Unit = { }
    val lambda_32: @Composable RowScope.() -> Unit = { }
    val lambda_33: @Composable RowScope.() -> Unit = { }
    val lambda_34: @Composable RowScope.() -> Unit = { }
    val lambda_35: @Composable RowScope.() -> Unit = { }
    val lambda_36: @Composable RowScope.() -> Unit = { }
    val lambda_37: @Composable RowScope.() -> Unit = { }
    val lambda_38: @Composable RowScope.() -> Unit = { }
    val lambda_39: @Composable RowScope.() -> Unit = { }
    val lambda_40: @Composable RowScope.() -> Unit = { }
    val lambda_41: @Composable RowScope.() -> Unit = { }
    val lambda_42: @Composable RowScope.() -> Unit = { }
    val lambda_43: @Composable RowScope.() -> Unit = { }
    val lambda_44: @Composable RowScope.() -> Unit = { }
    val lambda_45: @Composable RowScope.() -> Unit = { }
    val lambda_46: @Composable RowScope.() -> Unit = { }
    val lambda_47: @Composable RowScope.() -> Unit = { }
    val lambda_48: @Composable RowScope.() -> Unit = { }
    /**
     * Receiver types alternate here. A RowScope lambda can call lambda_49 inside its body, but
     * lambda_49 cannot be passed directly where RowScope.() -> Unit is required.
     */
    val lambda_49: @Composable () -> Unit = { }
    val lambda_50: @Composable RowScope.() -> Unit = { }
    val lambda_51: @Composable () -> Unit = { }
    val lambda_52: @Composable () -> Unit = { }
    val lambda_53: @Composable RowScope.() -> Unit = { }
    val lambda_54: @Composable RowScope.() -> Unit = { }
    val lambda_55: @Composable RowScope.() -> Unit = { }
    val lambda_56: @Composable RowScope.() -> Unit = { }
    val lambda_57: @Composable RowScope.() -> Unit = { }
    val lambda_58: @Composable RowScope.() -> Unit = { }
    val lambda_59: @Composable RowScope.() -> Unit = { }
    val lambda_60: @Composable RowScope.() -> Unit = { }
    val lambda_61: @Composable RowScope.() -> Unit = { }
    val lambda_62: @Composable RowScope.() -> Unit = { }
    val lambda_63: @Composable RowScope.() -> Unit = { }
    val lambda_64: @Composable RowScope.() -> Unit = { }
    val lambda_65: @Composable RowScope.() -> Unit = { }
    val lambda_66: @Composable RowScope.() -> Unit = { }
    val lambda_67: @Composable RowScope.() -> Unit = { }
    val lambda_68: @Composable RowScope.() -> Unit = { }
    val lambda_69: @Composable RowScope.() -> Unit = { }
    val lambda_70: @Composable RowScope.() -> Unit = { }
    val lambda_71: @Composable RowScope.() -> Unit = { }
    /**
     * Reading any property initialises every property together, because an object is initialised
     * in full on first access.
     */
    val lambda_72: @Composable () -> Unit = { }
    val lambda_73: @Composable () -> Unit = { }
    val lambda_74: @Composable () -> Unit = { }
    val lambda_75: @Composable () -> Unit = { }
    val lambda_76: @Composable () -> Unit = { }
}
