package com.dralato.app.ui

// Default content type for list items: none
object SelectOnlyGameNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same content type, so any slot can be reused.
     */
    override fun invoke(it: Any?): Nothing? = null
}
