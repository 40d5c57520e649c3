package co.galvania.android.reactnativebridge.bridged.model

/**
 * The result as a bridge map, keyed by its property names.
 */
fun MediaPickerResult.toMap(): Map<kotlin.String, Any?> = mapOf(
    "fileName" to fileName,
    "filePath" to filePath,
    "mimeType" to mimeType,
    "mediaType" to mediaType,
    "imageWidth" to imageWidth,
    "imageHeight" to imageHeight,
    "title" to title
)
