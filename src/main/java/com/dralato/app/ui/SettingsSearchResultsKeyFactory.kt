/*
 * Turns a per-item key function into an index-based one by reading items at the given index.
 */
package com.dralato.app.ui

class SettingsSearchResultsKeyFactory(
    private val key: (SettingSearchResult) -> Any,
    private val items: List<SettingSearchResult>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
