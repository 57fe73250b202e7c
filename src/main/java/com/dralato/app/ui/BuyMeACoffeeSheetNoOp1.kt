/*
 * Defines a shared empty callback that does nothing when invoked.
 */
package com.dralato.app.ui

internal val noOp1: () -> Unit = {}
