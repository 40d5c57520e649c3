package co.galvania.android.core.app

import android.content.Intent

/** Receives the result of an activity started through CoreActivity.startActivityForResult. */
fun interface ActivityResultCallback {
    fun result(requestCode: Int, resultCode: Int, data: Intent?)
}
