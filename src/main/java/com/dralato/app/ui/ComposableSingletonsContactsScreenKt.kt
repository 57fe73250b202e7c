/*
 * Holds the contacts screen's fixed pieces of composable UI as properties of one internal object,
 * so each block is built once when the object is first used and is then shared by every caller.
 * Blocks typed with a RowScope receiver fit slots that lay their children out in a row, such as
 * button content. The plain blocks can be placed in any composable slot. The blocks written out
 * here take no parameters, so they show the same text, icons and layout on every composition.
 * Colors and type styles are read from MaterialTheme each time a block is drawn.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable singletons for ContactsScreen
 */
internal object ComposableSingletonsContactsScreenKt {
    val lambda1: @Composable () -> Unit = ComposableSingletonsContactsScreenKt1()
    
    val lambda2: @Composable () -> Unit = ComposableSingletonsContactsScreenKt12()
    
    val lambda3: @Composable () -> Unit = ComposableSingletonsContactsScreenKt23()
    
    val lambda4: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt34()
    
    val lambda5: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt36()
    
    val lambda6: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt37()
    
    val lambda7: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt38()
    
    val lambda8: @Composable () -> Unit = ComposableSingletonsContactsScreenKt39()
    
    val lambda9: @Composable () -> Unit = ComposableSingletonsContactsScreenKt40()
    
    val lambda10: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt2()
    
    val lambda11: @Composable RowScope.() -> Unit = ComposableSingletonsContactsScreenKt3()
    
    val lambda12: @Composable () -> Unit = ComposableSingletonsContactsScreenKt4()
    
    val lambda13: @Composable () -> Unit = ComposableSingletonsContactsScreenKt5()
    
    /**
     * Holds only the label text, with a RowScope receiver, so the enclosing button supplies the
     * click target and padding. The bodySmall style keeps it in the small body text size.
     */
    val extendDiscoveryButtonText: @Composable RowScope.() -> Unit = { Text(text = "Extend +5m", style = MaterialTheme.typography.bodySmall) }

    /**
     * Stacks the items in a centered column: a 32dp timer icon, then the bold title, then the
     * hint, with 8dp spacers between them. The icon and title use the error color, and the hint
     * uses onErrorContainer.
     */
    val discoveryTimedOutNotice: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Timer, null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
            Text("Discovery Timed Out", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text("Close and reopen to scan again", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }

    /**
     * Icon, gap and text line up horizontally through the RowScope receiver. The 18dp icon and 8dp
     * gap make this the larger of the two refresh contents; smallRefreshButtonContent uses 16dp
     * and 4dp.
     */
    val refreshNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Refresh Now")
    }

    val smallRefreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Refresh", style = MaterialTheme.typography.bodySmall)
    }
    
    /**
     * Shows the same content as lambda20, but each is its own property and its own lambda
     * instance.
     */
    val lambda18: @Composable RowScope.() -> Unit = { Text("Delete") }
    
    /**
     * The icon and text sit inside a TextButton, so the indicator is drawn with button styling and
     * padding rather than as plain text.
     */
    val discoveringNearbyDevicesIndicator: @Composable () -> Unit = {
        TextButton(onClick = {}) {
            Icon(Icons.Default.Autorenew, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Discovering nearby devices...")
        }
    }

    val lambda20: @Composable RowScope.() -> Unit = { Text("Delete") }

    /**
     * The row is padded by 16dp and centers its children vertically, so the 24dp icon, the
     * two-line text column and the buttons share one center line.
     */
    val permissionsMissingBanner: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Permissions Missing", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text("Open Settings -> App -> Enable Nearby Devices", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
            }
            // Modifier.weight is available only inside a Row's scope. With a weight of 1f and no
            // other weighted child, this spacer takes all width left after the other children are
            // measured, which pushes Settings and Retry to the row's end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = {}) { Text("Settings") }
            TextButton(onClick = {}) { Text("Retry") }
        }
    }
    
    /**
     * Splits the banner into text here and buttons in permissionsRequiredBannerActions, so a
     * caller can place each part in its own row slot.
     */
    val permissionsRequiredBannerText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text("Permissions required for device discovery", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
    }
    
    val permissionsRequiredBannerActions: @Composable RowScope.() -> Unit = {
        TextButton(onClick = {}) { Text("Grant") }
        TextButton(onClick = {}) { Text("Settings") }
    }

    /**
     * The Column stacks the name field above the phone field. A placeholder appears only while its
     * field's value is empty, and both fields are given an empty value here.
     */
    val newContactNameAndPhoneFields: @Composable () -> Unit = {
        Column {
            OutlinedTextField(
                value = "",
                onValueChange = {},
                label = { Text("Contact Name") },
                placeholder = { Text("e.g., John") }
            )
            OutlinedTextField(
                value = "",
                onValueChange = {},
                label = { Text("Phone Number") },
                placeholder = { Text("e.g., +1234567890") }
            )
        }
    }

    /**
     * Holds only the label; the enclosing button provides the click target.
     */
    val contactsImportButtonLabel: @Composable RowScope.() -> Unit = { Text("Import") }

    /**
     * Holds a whole TextButton rather than a bare label, unlike contactsImportButtonLabel and
     * contactsAddButtonLabel, so it is meant for a row slot that does not wrap its content in a
     * button.
     */
    val lambda26: @Composable RowScope.() -> Unit = {
        TextButton(onClick = {}) { Text("Cancel") }
    }

    val contactsAddButtonLabel: @Composable RowScope.() -> Unit = { Text("Add") }

    val lambda28: @Composable RowScope.() -> Unit = {
        TextButton(onClick = {}) { Text("Cancel") }
    }

    val lambda29: @Composable () -> Unit = {
    }

    val lambda30: @Composable () -> Unit = {
    }

    val lambda31: @Composable RowScope.() -> Unit = {
        TextButton(onClick = {}) { Text("Cancel") }
    }

    /**
     * Progress is passed as a lambda, so the indicator reads it while drawing. The constant 0.5f
     * fills half the track.
     */
    val contactsHalfFilledProgressBar: @Composable () -> Unit = {
        LinearProgressIndicator(progress = { 0.5f })
    }

    /**
     * Each menu item puts its text in the item's text slot, leaving the leading and trailing icon
     * slots unset.
     */
    val contactsEncryptionMenuItem: @Composable () -> Unit = {
        DropdownMenuItem(text = { Text("Encryption") }, onClick = {})
    }
    
    val contactsDeleteConversationMenuItem: @Composable () -> Unit = {
        DropdownMenuItem(text = { Text("Delete Conversation") }, onClick = {})
    }
    
    /**
     * The AutoMirrored arrow flips direction in right-to-left layouts. A null contentDescription
     * keeps screen readers from announcing the icon.
     */
    val contactsBackArrowIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
    
    /**
     * Draws the same icon as contactsVideoCallIcon, but with a RowScope receiver so it fits row
     * slots such as button content.
     */
    val contactsVideoCallIconInRow: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Videocam, null)
    }

    /**
     * Draws the same icon as contactsPhoneCallIcon, typed for RowScope slots.
     */
    val contactsPhoneCallIconInRow: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Phone, null)
    }

    val lambda38: @Composable () -> Unit = {
    }
    
    /**
     * Plain version of the phone icon for slots that take a receiver-less composable, such as an
     * icon parameter.
     */
    val contactsPhoneCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Phone, null)
    }
    
    val contactsVideoCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Videocam, null)
    }
}
