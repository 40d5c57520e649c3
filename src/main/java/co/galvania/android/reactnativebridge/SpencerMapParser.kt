/*
 * Copies a map of plain values into a React Native WritableMap.
 */
package co.galvania.android.reactnativebridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Converts a Kotlin map of plain values into a React Native bridge map.
 */
object SpencerMapParser {

    fun mapToWritableMap(map: Map<String, Any?>): WritableMap {
        val result = Arguments.createMap()
        for ((key, value) in map) {
            // The order of checks matters: Int is tested before Number, so 3 stays an int while 3L
            // or 2.5f become doubles. Any other type is sent as its toString.
            when (value) {
                null -> result.putNull(key)
                is String -> result.putString(key, value)
                is Int -> result.putInt(key, value)
                is Number -> result.putDouble(key, value.toDouble())
                is Boolean -> result.putBoolean(key, value)
                else -> result.putString(key, value.toString())
            }
        }
        return result
    }
}
