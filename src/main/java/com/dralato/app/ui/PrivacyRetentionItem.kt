/*
 * Renders a Compose settings card for message retention, with a numeric value field, a unit
 * dropdown and a Keep Forever switch. The three values are read once from UserPreferences when the
 * item first composes. After that, each edit is written straight back to the preferences. A stored
 * retention value of 0 counts as keep forever, so turning the switch on saves 0, and turning it
 * off saves the field's number again. The value and unit controls are hidden while keep forever is
 * on. Turning it on also calls the view model's stats manager.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

/**
 * Holds the font size setting, the preferences store and the view model that the composable reads
 * and writes. It is invoked as a function from inside a lazy list item.
 */
internal class PrivacyRetentionItem(
    private val currentFontSize: String,
    private val userPrefs: UserPreferences,
    private val viewModel: DralatoViewModel,
) {
        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Starts on when either the flag is set or the stored value is 0. For example, with
            // the flag false and a stored value of 0, the switch still shows on.
            var keepForever by remember { mutableStateOf(userPrefs.getRetentionKeepForever() || userPrefs.getMessageRetentionValue() == 0) };
            var retentionValue by remember {
                // A stored 0 is the keep-forever marker, so it is not shown as a real value.
                val storedValue = userPrefs.getMessageRetentionValue();
                mutableStateOf(
                    if (
                        storedValue == 0
                    ) {
                        "30"
                    } else {
                        storedValue.toString()
                    },
                )
            };
            // Holds the stored unit key, such as "days", and not the display label.
            var retentionUnit by remember { mutableStateOf(userPrefs.getMessageRetentionUnit()) };
            var dropdownExpanded by remember { mutableStateOf(false) };
            // Pairs of the stored key and the label shown in the menu. Only the key is saved to
            // preferences.
            val unitOptions = listOf(
                Pair("hours", "Hours"),
                Pair("days", "Days"),
                Pair("months", "Months"),
                Pair("years", "Years"),
            );
            // Display label of the selected unit, falling back to days
            val unitLabel = unitOptions.find({ it.component1() == retentionUnit }).let({ it?.component2() }) ?: "Days";
            // Used only in the summary sentence. Text that is not a number falls back to 30, so an
            // empty field reads "Messages older than 30 days" when the unit is days.
            val parsedValue = retentionValue.toIntOrNull() ?: 30;
            SettingsCard("Message Retention", currentFontSize) {
                Column {
                    Text(
                        "How long messages are stored on this device before being automatically deleted. Applies to both direct and group messages.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = getSmallFontSize(currentFontSize),
                        style = MaterialTheme.typography.bodySmall,
                    );
                    Spacer(Modifier.height(16.dp));
                    // Hides the value field, the unit menu and the summary while keep forever is
                    // on. The divider and the switch below are always shown.
                    if (!keepForever) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each keystroke saves immediately. Text that does not parse, such as
                            // "" or "abc", or that reads 0, saves 30 while the field keeps showing
                            // the raw text.
                            OutlinedTextField(
                                value = retentionValue,
                                onValueChange = {
                                    retentionValue = it;
                                    userPrefs.setMessageRetentionValue(it.toIntOrNull()?.takeIf { v -> v != 0 } ?: 30);
                                },
                                modifier = Modifier.weight(1f),
                                textStyle = LocalTextStyle.current.copy(fontSize = getBodyFontSize(currentFontSize)),
                                label = { Text("Value") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            );
                            // The menu's open state is held in dropdownExpanded and toggled by the
                            // box, for example when the anchor field is tapped.
                            ExposedDropdownMenuBox(
                                expanded = dropdownExpanded,
                                onExpandedChange = { dropdownExpanded = it },
                                modifier = Modifier.weight(1.5f),
                            ) {
                                // Read-only anchor that shows the current unit label. menuAnchor
                                // places the menu against this field.
                                OutlinedTextField(
                                    value = unitLabel,
                                    onValueChange = {},
                                    readOnly = true,
                                    modifier = Modifier.menuAnchor(),
                                    textStyle = LocalTextStyle.current.copy(fontSize = getBodyFontSize(currentFontSize)),
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded) },
                                    singleLine = true,
                                );
                                // Closes when the user dismisses it without choosing. In that case
                                // the unit is not changed.
                                ExposedDropdownMenu(
                                    expanded = dropdownExpanded,
                                    onDismissRequest = { dropdownExpanded = false },
                                ) {
                                    // Choosing an option updates the local unit and the saved unit
                                    // at the same time, then closes the menu.
                                    unitOptions.forEach { option ->
                                        DropdownMenuItem(
                                            text = { Text(option.second, fontSize = getBodyFontSize(currentFontSize)) },
                                            onClick = {
                                                retentionUnit = option.first;
                                                userPrefs.setMessageRetentionUnit(option.first);
                                                dropdownExpanded = false;
                                            },
                                        );
                                    };
                                };
                            };
                        };
                        Spacer(Modifier.height(8.dp));
                        // Lowercases the unit label for the sentence. For example, 12 with Months
                        // reads "Messages older than 12 months will be deleted."
                        Text(
                            "Messages older than $parsedValue ${unitLabel.lowercase()} will be deleted.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = getSmallFontSize(currentFontSize),
                            style = MaterialTheme.typography.bodySmall,
                        );
                        Spacer(Modifier.height(12.dp));
                    };
                    // Faint divider that separates the retention controls from the Keep Forever
                    // row.
                    Divider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f));
                    Spacer(Modifier.height(8.dp));
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Takes all width left over by the switch, so long description text wraps
                        // instead of pushing the switch off-screen.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Keep Forever",
                                fontSize = getBodyFontSize(currentFontSize),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            );
                            Text(
                                "Messages will never be automatically deleted",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = getSmallFontSize(currentFontSize),
                                style = MaterialTheme.typography.bodySmall,
                            );
                        };
                        Spacer(Modifier.width(16.dp));
                        // Each toggle saves the flag first and then adjusts the stored value to
                        // match the keep-forever marker.
                        Switch(
                            checked = keepForever,
                            onCheckedChange = {
                                keepForever = it;
                                userPrefs.setRetentionKeepForever(it);
                                if (it) {
                                    // Writes the same 0 marker that the initial state check reads
                                    // as keep forever.
                                    userPrefs.setMessageRetentionValue(0);
                                    // Runs only when the switch is turned on, not when it is
                                    // turned off.
                                    viewModel.statsManager.onArchivistEnabled();
                                } else {
                                    // Restores the value from the field text, which keeps its
                                    // contents while hidden. For example, "12" saves 12, while "0"
                                    // or "" saves 30.
                                    userPrefs.setMessageRetentionValue(retentionValue.toIntOrNull()?.takeIf { v -> v != 0 } ?: 30);
                                    // Saves the unit again so that the stored unit matches the one
                                    // shown when the controls reappear.
                                    userPrefs.setMessageRetentionUnit(retentionUnit);
                                };
                            },
                        );
                    };
                };
            };
        }
}
