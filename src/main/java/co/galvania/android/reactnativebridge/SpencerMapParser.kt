package co.galvania.android.reactnativebridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Converts Kotlin maps and lists into React Native bridge maps and arrays.
 */
object SpencerMapParser {

    fun mapToWritableMap(map: Map<String, Any?>): WritableMap {
        val result = Arguments.createMap()
        for ((key, value) in map) {
            when (value) {
                null -> result.putNull(key)
                is String -> result.putString(key, value)
                is Int -> result.putInt(key, value)
                is Long -> result.putDouble(key, value.toDouble())
                is Double -> result.putDouble(key, value)
                is Float -> result.putDouble(key, value.toDouble())
                is Boolean -> result.putBoolean(key, value)
                is Map<*, *> -> result.putMap(key, mapToWritableMap(stringKeys(value)))
                is List<*> -> result.putArray(key, listToWritableArray(value))
                else -> result.putString(key, value.toString())
            }
        }
        return result
    }

    private fun listToWritableArray(list: List<*>): WritableArray {
        val result = Arguments.createArray()
        for (value in list) {
            when (value) {
                null -> result.pushNull()
                is String -> result.pushString(value)
                is Int -> result.pushInt(value)
                is Long -> result.pushDouble(value.toDouble())
                is Double -> result.pushDouble(value)
                is Float -> result.pushDouble(value.toDouble())
                is Boolean -> result.pushBoolean(value)
                is Map<*, *> -> result.pushMap(mapToWritableMap(stringKeys(value)))
                is List<*> -> result.pushArray(listToWritableArray(value))
                else -> result.pushString(value.toString())
            }
        }
        return result
    }

    private fun stringKeys(map: Map<*, *>): Map<String, Any?> = map.entries.associate { it.key.toString() to it.value }
}
