/*
 * Adapts a per-item content-type function to an index-based one by first looking up the item in
 * items.
 */
package com.dralato.app.ui

class SettingsSearchResultsContentTypeFactory(
    private val contentType: (SettingSearchResult) -> Any?,
    private val items: List<SettingSearchResult>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
