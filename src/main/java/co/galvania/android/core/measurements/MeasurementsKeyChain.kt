/*
 * Stores a measurements token and a batch of EventHub events as JSON strings in lazily opened
 * secure preferences under fixed keys. Token writes and removals commit synchronously, batch
 * writes apply asynchronously, and reads return null when nothing is stored.
 */
package co.galvania.android.core.measurements

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.authentication.data.spencerstorage.SpencerSecureStorage
import co.galvania.android.authentication.data.storage.IKeyProvider
import co.galvania.android.core.measurements.model.EventHubData
import co.galvania.android.core.measurements.model.MeasurementsTokenModel

import com.obravia.android.spencer.core.utils.GsonParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MeasurementsKeyChain(
    private val context: Context,
    private val keyProvider: IKeyProvider,
) {
    /**
     * Opened on first access, so storage is not initialized until a token or batch is read or
     * written.
     */
    private val keyStore: SharedPreferences by lazy {
        val storage = SpencerSecureStorage.init(context, KEY_KEY_CHAIN)
        // Secure storage falls back to the legacy plain preferences file
        storage.withLegacy(
            SpencerSecureStorage.legacy(context.getSharedPreferences(KEY_KEY_CHAIN, Context.MODE_PRIVATE), keyProvider)
        )
    }

    fun getToken(): MeasurementsTokenModel? {
        return keyStore.getString(KEY_TOKEN, null)?.let { gson.fromJson(it, MeasurementsTokenModel::class.java) }
    }

    fun getBatch(): ArrayList<EventHubData>? {
        val string = keyStore.getString(KEY_BATCH, null) ?: return null
        val parser = GsonParser.singleton
        return try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // EventHubData objects rather than plain maps.
            parser.gson.fromJson<ArrayList<EventHubData>>(string, object : TypeToken<ArrayList<EventHubData>>() {}.type)
        } catch (e: Exception) {
            // A parse failure is logged and returned as null, the same result as an empty store.
            ServiceProvider.get(LoggingService::class.java).log(parser, e)
            null
        }
    }

    fun writeToken(token: MeasurementsTokenModel) {
        // commit = true blocks until the write is persisted, unlike the apply used by writeBatch.
        keyStore.edit(commit = true) {
            putString(KEY_TOKEN, gson.toJson(token))
        }
    }

    fun writeBatch(batch: ArrayList<EventHubData>) {
        // Replaces the whole stored batch rather than appending to it.
        keyStore.edit {
            putString(KEY_BATCH, gson.toJson(batch))
        }
    }

    fun removeToken() {
        keyStore.edit(commit = true) {
            remove(KEY_TOKEN)
        }
    }

    val gson: Gson by lazy { Gson() }

    companion object {
        private const val KEY_KEY_CHAIN = "MEASUREMENTS_KEYCHAIN"
        private const val KEY_TOKEN = "MEASUREMENTS_TOKEN"
        private const val KEY_BATCH = "MEASUREMENTS_BATCH"
    }
}
