/*
 * Returns the AES key kept as Base64 in the private prefs file SPENCER_KEY_PROVIDER, generating a
 * random 256-bit key on the first call and storing it there.
 */
package co.galvania.android.authentication.data.storage

import android.content.Context
import android.util.Base64

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** A random 256-bit AES key, generated once and kept Base64 in a private prefs file. */
class PreferencesKeyProvider(private val context: Context) : IKeyProvider {

    /**
     * Synchronized on this instance, so two concurrent first calls cannot each generate and store
     * a different key.
     */
    @Synchronized
    override fun provideKey(): SecretKey {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored key is decoded back into a SecretKeySpec rather than generated again.
        prefs.getString(KEY_AES, null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), ALGORITHM) }
        val key = KeyGenerator.getInstance(ALGORITHM).apply { init(KEY_BITS) }.generateKey()
        // commit writes synchronously, so the key is on disk before it is returned and used.
        prefs.edit().putString(KEY_AES, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        return key
    }

    companion object {
        private const val PREFS_NAME = "SPENCER_KEY_PROVIDER"
        private const val KEY_AES = "AES_KEY"
        private const val ALGORITHM = "AES"
        private const val KEY_BITS = 256
    }
}
