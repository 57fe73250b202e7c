/*
 * Maps a list index to the key that the given function derives from the backup at that position.
 */
package com.dralato.app.ui

import com.dralato.app.util.BackupFileManager

internal class ItemKeyAt(
    private val key: (BackupFileManager.StoredBackup) -> Any,
    private val items: List<BackupFileManager.StoredBackup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
