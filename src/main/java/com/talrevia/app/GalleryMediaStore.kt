/*
 * Copies a finished JPEG from app storage into the shared Pictures/TalreVia album and returns its
 * gallery URI. It returns null when the source is missing or empty, when storage permission is
 * absent, or when any step throws. publishJpeg checks its input, ensures a .jpg name, then takes
 * the scoped MediaStore path on API 29+. On older releases it copies the file directly, adds a
 * MediaStore row and requests a media scan. canWritePublicGallery is the shared gate: always true
 * from Q onward, otherwise it needs WRITE_EXTERNAL_STORAGE.
 */
package com.talrevia.app

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File

object GalleryMediaStore {
  private const val TAG = "GalleryMediaStore"
  private const val ALBUM_DIR = "TalreVia"
  private const val RELATIVE_PATH = "Pictures/TalreVia"

  data class PublishResult(
    val galleryUri: String,
    val displayName: String,
  )

  fun canWritePublicGallery(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
    ) == PackageManager.PERMISSION_GRANTED
  }

  fun publishJpeg(
    context: Context,
    sourceFile: File,
    displayName: String,
  ): PublishResult? {
    if (!sourceFile.exists() || sourceFile.length() <= 0L) {
      Log.w(TAG, "skip gallery publish: source missing or empty")
      return null
    }

    if (!canWritePublicGallery(context)) {
      Log.w(TAG, "skip gallery publish: WRITE_EXTERNAL_STORAGE not granted (API < 29)")
      return null
    }

    // The check ignores case: "IMG_1.JPG" stays as is and "IMG_1" becomes "IMG_1.jpg", while other
    // extensions such as ".jpeg" still get ".jpg" appended.
    val safeName = if (displayName.endsWith(".jpg", ignoreCase = true)) {
      displayName
    } else {
      "$displayName.jpg"
    }

    // Exceptions from either path are logged and turned into null, so callers only ever see a
    // result or null.
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        publishViaMediaStoreQ(context, sourceFile, safeName)
      } else {
        publishViaLegacyPublicDir(context, sourceFile, safeName)
      }
    } catch (error: Exception) {
      Log.e(TAG, "gallery publish failed", error)
      null
    }
  }

  private fun publishViaMediaStoreQ(
    context: Context,
    sourceFile: File,
    displayName: String,
  ): PublishResult? {
    val resolver = context.contentResolver
    val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      put(MediaStore.Images.Media.RELATIVE_PATH, RELATIVE_PATH)
      // IS_PENDING 1 hides the new row from other apps until the bytes are written and the flag is
      // cleared below.
      put(MediaStore.Images.Media.IS_PENDING, 1)
    }

    var uri: Uri? = null
    try {
      uri = resolver.insert(collection, values)
      if (uri == null) return null

      // If no stream can be opened, the just-inserted empty row is removed so no blank entry
      // remains in the collection.
      val output = resolver.openOutputStream(uri) ?: run {
        resolver.delete(uri, null, null)
        return null
      }

      output.use { stream ->
        sourceFile.inputStream().use { input -> input.copyTo(stream) }
      }

      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)

      return PublishResult(galleryUri = uri.toString(), displayName = displayName)
    } catch (error: Exception) {
      if (uri != null) {
        runCatching { resolver.delete(uri, null, null) }
      }
      // Any failure after the insert deletes the partial row, then rethrows so publishJpeg logs it
      // and returns null.
      throw error
    }
  }

  @Suppress("DEPRECATION")
  private fun publishViaLegacyPublicDir(
    context: Context,
    sourceFile: File,
    displayName: String,
  ): PublishResult {
    val picturesRoot = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES,
    )
    val targetDir = File(picturesRoot, ALBUM_DIR).apply { mkdirs() }
    val targetFile = File(targetDir, displayName)
    // An existing file with the same name in the album is replaced.
    sourceFile.copyTo(targetFile, overwrite = true)

    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      @Suppress("DEPRECATION")
      put(MediaStore.Images.Media.DATA, targetFile.absolutePath)
    }

    // Falls back to a file URI if the provider returns no row; the scan below still indexes the
    // file.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: Uri.fromFile(targetFile)

    MediaScannerConnection.scanFile(
      context,
      arrayOf(targetFile.absolutePath),
      arrayOf("image/jpeg"),
      null,
    )

    return PublishResult(galleryUri = uri.toString(), displayName = displayName)
  }
}
