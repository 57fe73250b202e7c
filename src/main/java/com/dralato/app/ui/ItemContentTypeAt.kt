/*
 * Turns a per-backup content-type function into a lookup by position, since lazy lists ask for
 * content type by index. Each index must lie within items.
 */
package com.dralato.app.ui

import com.dralato.app.util.BackupFileManager

internal class ItemContentTypeAt(
    private val contentType: (BackupFileManager.StoredBackup) -> Any?,
    private val items: List<BackupFileManager.StoredBackup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
