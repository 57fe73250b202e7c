/*
 * Wraps a caller's error callback as a function object that passes each error message through to
 * it unchanged.
 */
package com.dralato.app.network

class AutoReinitErrorForwarder(private val userError: (String) -> Unit) : (String) -> Unit {
    override fun invoke(err: String) {
        userError(err)
    }
}
