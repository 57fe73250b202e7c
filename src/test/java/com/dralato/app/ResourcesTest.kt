package com.dralato.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun checkedInIdsNameTheCompiledResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("app_name", context.resources.getResourceEntryName(R.string.app_name))
        assertEquals("Theme.Dralato", context.resources.getResourceEntryName(R.style.Theme_Dralato))
        assertEquals("file_paths", context.resources.getResourceEntryName(R.xml.file_paths))
        assertEquals(0xFF6200EE.toInt(), context.getColor(R.color.purple_500))
    }
}
