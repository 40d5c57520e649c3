/*
 * Wraps one configured Gson instance with a parse helper that returns null on failure, and a
 * serializer. Joda DateTimes are written as their toString and read with DateTime.parse. singleton
 * is the shared instance.
 */
package com.obravia.android.spencer.core.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import org.joda.time.DateTime

/** The app's JSON parser; joda DateTimes are ISO-8601 strings. */
class GsonParser {

    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(DateTime::class.java, DateTimeAdapter.nullSafe())
        .create()

    /** Null for null, empty or unparsable JSON. */
    fun <T> parseFromJsonString(json: String?, clazz: Class<T>): T? {
        // Null and empty input return null without calling Gson.
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonParseException) {
            null
        }
    }

    /**
     * Null fields are left out, because the builder does not call serializeNulls.
     */
    fun GsonDataToString(obj: Any): String? = gson.toJson(obj)

    private object DateTimeAdapter : TypeAdapter<DateTime>() {
        // nullSafe handles JSON nulls, so value here is never null.
        override fun write(out: JsonWriter, value: DateTime) {
            out.value(value.toString())
        }

        // The offset in the string is kept: 2021-03-04T10:15:30.000+01:00 parses to the same
        // instant as 09:15:30 UTC.
        override fun read(reader: JsonReader): DateTime = DateTime.parse(reader.nextString())
    }

    companion object {
        @JvmStatic
        val singleton = GsonParser()
    }
}
