package com.dralato.app.ui

// Content type used when no content type is given: always null.
object SettingsSearchResultsNullKey : (Any?) -> Nothing? {
    /**
     * Always returns null whatever the item is.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
