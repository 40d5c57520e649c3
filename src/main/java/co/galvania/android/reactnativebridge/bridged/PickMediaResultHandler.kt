/*
 * Turns a media picker result into the value handed back through a React Native promise. The class
 * is itself a function of SpencerMediaPickerResult, so it can be passed wherever a result callback
 * is expected. invoke builds a MediaPickerResult in a different way for each result kind. It then
 * converts that result to a map, then to a WritableMap, and resolves the promise with it.
 */
package co.galvania.android.reactnativebridge.bridged

import androidx.appcompat.app.AppCompatActivity
import co.galvania.android.core.pickers.mediaPicker.models.SpencerMediaPickerResult
import co.galvania.android.core.storage.dataManager.StorageDataManager
import co.galvania.android.reactnativebridge.SpencerMapParser
import co.galvania.android.reactnativebridge.bridged.model.MediaPickerResult
import co.galvania.android.reactnativebridge.bridged.model.toMap
import com.facebook.react.bridge.Promise

class PickMediaResultHandler(
    private val context: AppCompatActivity,
    private val pickMediaConfigs: List<*>,
    private val customActions: List<*>,
    private val promise: Promise
) : (SpencerMediaPickerResult) -> Unit {

    override fun invoke(result: SpencerMediaPickerResult) {
        // Camera, Library and Document results need a "path" extra on their intent, and without it
        // their branch yields null. Custom results carry no file.
        val mediaPickerResult = when(result) {
            is SpencerMediaPickerResult.Camera -> {
                result.intent.takeIf { it.hasExtra("path") }?.let {
                    val path = it.getStringExtra("path").orEmpty()
                    // Uses every default: the path is read as a URI and the media type is derived
                    // from the path alone.
                    MediaPickerResult.createFromPath(context, path)
                }
            }
            is SpencerMediaPickerResult.Library -> {
                result.intent.takeIf { it.hasExtra("path") }?.let {
                    val path = it.getStringExtra("path").orEmpty()
                    // Library picks get their media type from the context-aware lookup rather than
                    // the path-only fallback.
                    MediaPickerResult.createFromPath(context, path, null, StorageDataManager.getImageMediaType(path, context), null, false)
                }
            }
            is SpencerMediaPickerResult.Custom -> {
                MediaPickerResult.createFromCustom(result.optionId)
            }
            is SpencerMediaPickerResult.Document -> {
                result.intent.takeIf { it.hasExtra("path") }?.let {
                    val path = it.getStringExtra("path").orEmpty()
                    // The document's original file name replaces the name taken from the path, and
                    // external set to true makes dimensions come from the file on disk.
                    MediaPickerResult.createFromPath(context, path, null, null, result.originalFileName, true)
                }
            }
        }
        // Only a non-null result reaches the promise.
        mediaPickerResult?.let {
            promise.resolve(SpencerMapParser.mapToWritableMap(it.toMap()))
        }
    }
}
