/*
 * Opens the device compatibility web page in whichever app handles a view intent for that link.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenDeviceCompatibilityAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/devicecompatibility"))
        context.startActivity(intent)
    }
}
