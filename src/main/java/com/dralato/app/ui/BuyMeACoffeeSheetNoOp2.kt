package com.dralato.app.ui

/**
 * Empty lambda kept for slots that need a callback but take no action.
 */
private val noOp2: () -> Unit = {}
