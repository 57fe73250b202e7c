/*
 * Builds a one-line status label for a badge, naming the sender when senderName is set. It draws
 * the label in a color that follows the earned flag.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class BadgeStatusText(
    private val badge: BadgeData,
    private val senderName: String?,
    private val isHiddenLocked: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A date appears only when the badge is earned and earnedDate is positive. An earned badge
        // with earnedDate 0 drops to the next branch and gets no date.
        val statusText = if (badge.earned && badge.earnedDate > 0L) {
            // Date reads earnedDate as epoch milliseconds. It is formatted as day, short month
            // name and four-digit year in the device's default locale.
            val dateStr = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(badge.earnedDate))
            if (senderName != null) "$senderName earned this badge on $dateStr" else "Earned on $dateStr"
        } else if (badge.earned) {
            // In this branch the badge is earned, so the result is either the sender phrase or
            // plain Earned.
            if (senderName != null) "$senderName earned this badge" else if (badge.earned) "Earned" else if (isHiddenLocked) "Hidden" else "Locked"
        } else {
            // Unearned badges show Hidden when isHiddenLocked is true, otherwise Locked.
            if (badge.earned) "Earned" else if (isHiddenLocked) "Hidden" else "Locked"
        }

        Text(
            text = statusText,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = if (badge.earned) MaterialTheme.colorScheme.onPrimaryContainer
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
