package co.galvania.android.core.pickers.mediaPicker.models

import android.content.Intent

/**
 * The outcome of the media picker: a photo, a library item, a custom option or a document.
 */
sealed class SpencerMediaPickerResult {
    class Camera(val intent: Intent) : SpencerMediaPickerResult()
    class Library(val intent: Intent) : SpencerMediaPickerResult()
    class Custom(val optionId: String?) : SpencerMediaPickerResult()
    class Document(val intent: Intent, val originalFileName: String?) : SpencerMediaPickerResult()
}
