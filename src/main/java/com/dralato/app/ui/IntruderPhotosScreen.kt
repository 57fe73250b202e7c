package com.dralato.app.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dralato.app.util.IntruderPhotoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Gallery of the photos taken after failed unlock attempts: tap enlarges, long press opens a sheet
 * to save to the device gallery or delete, and the top bar deletes all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IntruderPhotosScreen(photoManager: IntruderPhotoManager, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos = remember { mutableStateOf(photoManager.getAllPhotos()) }
    val showDeleteAllDialog = remember { mutableStateOf(false) }
    val selectedPhoto = remember { mutableStateOf<IntruderPhotoManager.IntruderPhoto?>(null) }
    val bottomSheetPhoto = remember { mutableStateOf<IntruderPhotoManager.IntruderPhoto?>(null) }
    val showBottomSheet = remember { mutableStateOf(false) }
    val photoToDelete = remember { mutableStateOf<IntruderPhotoManager.IntruderPhoto?>(null) }
    val showDeleteSingleDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Intruder Photos") },
                navigationIcon = { NavigationIcon(onBack)() },
                actions = { IntruderPhotosTopBarActions(showDeleteAllDialog, photos)(this) }
            )
        }
    ) { padding ->
        if (photos.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No intruder photos")
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(padding),
                content = PhotoGridContent(
                    photos, photoManager, selectedPhoto, bottomSheetPhoto, showBottomSheet, photoToDelete,
                    showDeleteSingleDialog
                )
            )
        }
    }

    if (showDeleteAllDialog.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteAllAction(showDeleteAllDialog),
            title = { Text("Delete All Photos?") },
            text = { Text("All intruder photos will be deleted.") },
            confirmButton = {
                TextButton(onClick = ClearAllAction(photoManager, photos, showDeleteAllDialog)) { Text("Delete All") }
            },
            dismissButton = { TextButton(onClick = DismissDeleteAllAction(showDeleteAllDialog)) { Text("Cancel") } }
        )
    }

    val deleting = photoToDelete.value
    if (showDeleteSingleDialog.value && deleting != null) {
        AlertDialog(
            onDismissRequest = { showDeleteSingleDialog.value = false },
            title = { Text("Delete Photo?") },
            confirmButton = {
                TextButton(onClick = {
                    photoManager.deletePhoto(deleting)
                    photos.value = photoManager.getAllPhotos()
                    photoToDelete.value = null
                    showDeleteSingleDialog.value = false
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteSingleDialog.value = false }) { Text("Cancel") } }
        )
    }

    selectedPhoto.value?.let { photo ->
        Dialog(onDismissRequest = { selectedPhoto.value = null }) {
            Surface {
                Column {
                    PhotoImage(photo, Modifier.fillMaxWidth())
                    PhotoCardDateText(photo)()
                }
            }
        }
    }

    val sheetPhoto = bottomSheetPhoto.value
    if (showBottomSheet.value && sheetPhoto != null) {
        ModalBottomSheet(onDismissRequest = { showBottomSheet.value = false }) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                TextButton(onClick = {
                    showBottomSheet.value = false
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { savePhotoToGallery(context, sheetPhoto) }
                            PhotoSavedToast(context)(this)
                        } catch (e: Exception) {
                            PhotoSaveFailedToast(context, e)(this)
                        }
                    }
                }) { Text("Save to Gallery") }
                TextButton(onClick = {
                    showBottomSheet.value = false
                    DeletePhotoAction(sheetPhoto, photoToDelete, showDeleteSingleDialog)()
                }) { Text("Delete") }
            }
        }
    }
}

/**
 * One grid cell: the photo, its date and a delete button; tap and long press go to the caller.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoCard(
    photo: IntruderPhotoManager.IntruderPhoto,
    photoManager: IntruderPhotoManager,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDelete: () -> Unit
) {
    Card(modifier = Modifier.padding(4.dp).combinedClickable(onClick = onTap, onLongClick = onLongPress)) {
        Box {
            PhotoImage(photo, Modifier.fillMaxWidth().aspectRatio(0.75f))
            IconButton(onClick = onDelete, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Default.Delete, contentDescription = "Delete photo")
            }
        }
        PhotoCardDateText(photo)()
    }
}

@Composable
private fun PhotoImage(photo: IntruderPhotoManager.IntruderPhoto, modifier: Modifier) {
    val bitmap = remember(photo.file) { BitmapFactory.decodeFile(photo.file.absolutePath)?.asImageBitmap() }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = photo.formattedDate, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier = modifier)
    }
}

/**
 * Copies the photo into the device's Pictures collection.
 */
private fun savePhotoToGallery(context: Context, photo: IntruderPhotoManager.IntruderPhoto) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, photo.file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("Could not create a gallery entry")
    val output = resolver.openOutputStream(uri) ?: throw IOException("Could not open the gallery entry")
    output.use { out -> photo.file.inputStream().use { it.copyTo(out) } }
}
