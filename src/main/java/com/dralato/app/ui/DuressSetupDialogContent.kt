/*
 * Builds the scrollable body of the duress PIN setup dialog: a warning header, explanatory text,
 * two masked numeric PIN fields, a type-to-confirm field, an error line and the action buttons.
 * All input and error text live in MutableState objects owned by the caller, so the values survive
 * recomposition and the caller can reset them. Each field hands its edits to a handler object
 * built from that field's state and the shared errorMessage. The save button's handler receives
 * every input plus onDuressSet. One errorMessage drives the error styling of all three fields and
 * the message shown under them.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope, so it can only be called inside a Column. duressEnabled decides whether
 * the Remove button appears.
 */
@Composable
internal fun ColumnScope.DuressSetupDialogContent(
    duressPin: MutableState<String>,
    errorMessage: MutableState<String>,
    confirmPin: MutableState<String>,
    confirmationText: MutableState<String>,
    onDuressSet: (String) -> String?,
    duressEnabled: Boolean,
    showRemoveConfirmation: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    // The scroll state is remembered so the position survives recomposition. Without scrolling,
    // the long warning text plus three fields could push the buttons off screen while the keyboard
    // is open.
    val scrollState = androidx.compose.foundation.rememberScrollState()
    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Text(
                "Duress PIN",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
        }

        androidx.compose.material3.Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.errorContainer
        ) {
        }

        Text(
            "Use this if forced to unlock the Dralato application. The app will reset itself back to fresh install and remove all backups as well.\n\nWhile a duress PIN is configured, message notifications will not appear and will not make any sound. This prevents someone from seeing incoming messages before the duress PIN is used.\n\nThe Duress PIN will work as the App Lock pin after it has been triggered.",
            style = MaterialTheme.typography.bodyMedium
        )

        // The NumberPassword keyboard plus PasswordVisualTransformation masks the digits. The
        // placeholder and supporting text state the four-digit minimum and the need to differ from
        // the App Lock PIN, which this composable only displays as text.
        OutlinedTextField(
            value = duressPin.value,
            onValueChange = DuressPinChangeHandler(duressPin, errorMessage),
            label = { Text("Duress PIN") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            isError = errorMessage.value.isNotEmpty(),
            placeholder = { Text("Enter PIN (4+ digits)") },
            supportingText = { Text("Must be different from your App Lock PIN") }
        )

        // Uses its own handler but the same errorMessage, so an error raised from any field marks
        // this one as well.
        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = DuressConfirmPinChangeHandler(confirmPin, errorMessage),
            label = { Text("Confirm Duress PIN") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            isError = errorMessage.value.isNotEmpty()
        )

        Text(
            "Extra confirmation below. Typing in DELETE ALL DATA just confirms you know what will happen in the event that the Duress PIN is used. Using this feature makes the app unrecoverable. Use with caution!",
            style = MaterialTheme.typography.bodyMedium
        )

        // Type-to-confirm field
        OutlinedTextField(
            value = confirmationText.value,
            onValueChange = DuressConfirmationTextChangeHandler(confirmationText, errorMessage),
            label = { Text("Type DELETE ALL DATA to proceed") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorMessage.value.isNotEmpty()
        )

        // Shown only while errorMessage is non-empty, the same test that sets isError on the three
        // fields, so the red outline and the explanation appear and disappear together.
        if (errorMessage.value.isNotEmpty()) {
            Text(
                errorMessage.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Secondary actions sit in a right-aligned row above the full-width save button; spacedBy
        // with Alignment.End packs the buttons against the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Remove is offered only when a duress PIN already exists. Its handler is given just
            // showRemoveConfirmation, not a removal callback.
            if (duressEnabled) {
                OutlinedButton(
                    onClick = DuressRemoveRequestHandler(showRemoveConfirmation),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("Remove")
                }
            }
            // Cancel is wired straight to onDismiss, with no handler object in between.
            OutlinedButton(
                onClick = onDismiss
            ) {
                Text("Cancel")
            }
        }

        // Saving is delegated to a handler given onDuressSet, whose result is a nullable String,
        // together with all three inputs and errorMessage. The container colour is a fixed red
        // rather than the theme's error colour.
        Button(
            onClick = DuressSaveHandler(onDuressSet, duressPin, errorMessage, confirmPin, confirmationText),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
        ) {
            Text("I Accept the Risks - Set Duress PIN")
        }
    }
}
