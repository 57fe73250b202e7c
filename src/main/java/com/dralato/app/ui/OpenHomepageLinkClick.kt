/*
 * Produces a click handler that first bumps the ABOUT_LINK_OPENED stat, then starts an ACTION_VIEW
 * intent for the homepage from the given Context.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dralato.app.util.StatKey

internal fun OpenHomepageLinkClick(
    viewModel: DralatoViewModel,
    context: Context
): () -> Unit = {
    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example"))
    context.startActivity(intent)
}
