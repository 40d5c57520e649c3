/*
 * Lets Gson read an API property that may arrive either as the full object or as only a link. The
 * adapter parses each element into a tree and checks its shape before choosing which adapter
 * builds the proxy; writing reverses this.
 */
package co.galvania.android.core.api.hateoas

import co.galvania.android.core.api.data.HrefLink

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.lang.reflect.ParameterizedType

/**
 * An API property that is either inlined ([value]) or only linked ([link]): an object holding nothing but "href" is a link.
 */
@JsonAdapter(HateosPropertyProxy.AdapterFactory::class)
class HateosPropertyProxy<T>(val value: T?, val link: HrefLink?) {

    class AdapterFactory : TypeAdapterFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R> {
            // A raw or non-parameterized proxy type falls back to Any, so values are read with
            // Gson's generic object adapter.
            val valueType = (type.type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
            val valueAdapter = gson.getAdapter(TypeToken.get(valueType)) as TypeAdapter<Any?>
            val linkAdapter = gson.getAdapter(HrefLink::class.java)
            return object : TypeAdapter<HateosPropertyProxy<Any?>>() {
                // When both value and link are set, the value is written; when both are null, JSON
                // null is written.
                override fun write(out: JsonWriter, proxy: HateosPropertyProxy<Any?>?) {
                    when {
                        proxy?.value != null -> valueAdapter.write(out, proxy.value)
                        proxy?.link != null -> linkAdapter.write(out, proxy.link)
                        else -> out.nullValue()
                    }
                }

                override fun read(reader: JsonReader): HateosPropertyProxy<Any?>? {
                    // The whole element is parsed first so its shape can be checked before an
                    // adapter is chosen.
                    val tree = JsonParser.parseReader(reader)
                    // JSON null gives a null proxy, not a proxy with both fields null.
                    if (tree.isJsonNull) return null
                    // {"href":"…"} counts as a link; {"href":"…","name":"…"} has two members, so
                    // it is read as a value.
                    val isLink = tree.isJsonObject && tree.asJsonObject.size() == 1 && tree.asJsonObject.has("href")
                    return if (isLink) HateosPropertyProxy(null, linkAdapter.fromJsonTree(tree))
                    else HateosPropertyProxy(valueAdapter.fromJsonTree(tree), null)
                }
            } as TypeAdapter<R>
        }
    }
}
