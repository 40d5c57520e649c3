/*
 * Bundles a cached upload file with its mime type, original name and optional bitmap.
 */
package co.galvania.android.core.media.tools

import android.graphics.Bitmap

import java.io.File

data class AccessibleFileResult(
    val file: File,
    val mimeType: String,
    val originalFileName: String?,
    val bitmap: Bitmap?
)
