package co.galvania.android.core.extensions

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import co.galvania.android.core.app.CoreActivity

/**
 * The [CoreActivity] behind this context, unwrapping [ContextWrapper]s; null when there is none.
 */
fun Context.asCoreActivity(): CoreActivity? = when (this) {
    is CoreActivity -> this
    is ContextWrapper -> baseContext?.asCoreActivity()
    else -> null
}

/**
 * Decodes the image at this uri; null when it cannot be opened or decoded.
 */
fun Uri.toBitmap(context: Context): Bitmap? = try {
    context.contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) {
    null
}
