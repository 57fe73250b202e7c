package com.dralato.app.ui

/**
 * Default content type for list items: none.
 */
val defaultItemContentType = { _: Any? -> null }
