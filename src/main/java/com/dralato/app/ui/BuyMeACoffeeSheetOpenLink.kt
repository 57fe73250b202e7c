/*
 * Builds a callback that opens a fixed external tip page through the given UriHandler.
 */
package com.dralato.app.ui

import androidx.compose.ui.platform.UriHandler

fun openLink(uriHandler: UriHandler): () -> Unit = {
                uriHandler.openUri("https://tips.example/developer")
            }
