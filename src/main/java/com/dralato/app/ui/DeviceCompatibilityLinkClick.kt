/*
 * Returns a click handler that counts the visit under ABOUT_LINK_OPENED and then opens the device
 * compatibility page through an ACTION_VIEW intent.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dralato.app.util.StatKey

internal fun DeviceCompatibilityLinkClick(
    viewModel: DralatoViewModel,
    context: Context
): () -> Unit = {
    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/devicecompatibility"))
    context.startActivity(intent)
}
