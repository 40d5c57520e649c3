/*
 * Implements SharedPreferences over a second prefs file in which every value is a type-tagged
 * string, encrypted with AES/GCM under the entry's own key as associated data. All reads go
 * through read. It looks in the encrypted file first; otherwise it moves a value found in the
 * legacy prefs into the encrypted file and deletes it from the legacy file on first access. Writes
 * collect in an Editor and are encrypted on commit or apply, which also removes each key's legacy
 * copy and then notifies the registered listeners. Instances are built by chaining init, legacy
 * and Builder.withLegacy.
 */
package co.galvania.android.authentication.data.spencerstorage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import co.galvania.android.authentication.data.storage.IKeyProvider

import com.google.gson.Gson

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * SharedPreferences keeping every value AES/GCM-encrypted in "<name>_secure"; a key it lacks is taken along from the legacy plain prefs.
 */
class SpencerSecureStorage private constructor(
    private val store: SharedPreferences,
    private val legacy: Legacy
) : SharedPreferences {

    /** Result of [init]; [withLegacy] opens the storage. */
    class Builder internal constructor(private val context: Context, private val name: String) {
        /**
         * The encrypted file gets the name plus "_secure", so "AUTHENTICATOR" opens
         * "AUTHENTICATOR_secure" and cannot clash with a legacy file of the same plain name.
         */
        fun withLegacy(legacy: Legacy): SharedPreferences =
            SpencerSecureStorage(context.getSharedPreferences(name + FILE_SUFFIX, Context.MODE_PRIVATE), legacy)
    }

    /** The legacy plain prefs and the provider of the encryption key. */
    class Legacy internal constructor(val prefs: SharedPreferences, val keyProvider: IKeyProvider)

    /**
     * The provider is asked once, on the first encrypt or decrypt, and the key is reused after
     * that; a provider that throws makes that read or write throw.
     */
    private val secretKey by lazy { legacy.keyProvider.provideKey() }
    /**
     * Only Editor.write notifies these listeners; migration inside read writes straight to the
     * files without notifying. Registration and notification snapshot both lock this list.
     */
    private val listeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    /**
     * Takes the union of both files' keys and passes each through read, so one getAll decrypts
     * every stored entry and migrates every legacy entry.
     */
    override fun getAll(): MutableMap<String, *> =
        (store.all.keys + legacy.prefs.all.keys).associateWithTo(HashMap()) { read(it) }

    /**
     * Only an absent key yields defValue; a value stored as another type fails the cast with
     * ClassCastException.
     */
    override fun getString(key: String, defValue: String?): String? = read(key) as String? ?: defValue

    /**
     * Returns a fresh mutable copy, so changing the result does not touch the stored set.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        (read(key) as Set<String>?)?.toMutableSet() ?: defValues

    override fun getInt(key: String, defValue: Int): Int = read(key) as Int? ?: defValue

    override fun getLong(key: String, defValue: Long): Long = read(key) as Long? ?: defValue

    override fun getFloat(key: String, defValue: Float): Float = read(key) as Float? ?: defValue

    override fun getBoolean(key: String, defValue: Boolean): Boolean = read(key) as Boolean? ?: defValue

    /**
     * Checks presence only: nothing is decrypted or migrated.
     */
    override fun contains(key: String): Boolean = store.contains(key) || legacy.prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * Example: "ACCESS_TOKEN" exists only in legacy as "abc", so it is encoded to "Sabc",
     * encrypted into the store, removed from legacy, and "abc" is returned; the next read decrypts
     * it from the store.
     */
    private fun read(key: String): Any? {
        // decrypt throws if the stored text was altered or belongs to another key, because the key
        // is authenticated as associated data.
        store.getString(key, null)?.let { return decode(decrypt(it, key)) }
        val old = legacy.prefs.all[key] ?: return null
        // Both writes use apply, so the migration reaches disk asynchronously.
        store.edit().putString(key, encrypt(encode(old), key)).apply()
        legacy.prefs.edit().remove(key).apply()
        return old
    }

    /**
     * Output is Base64 of the 12-byte random IV followed by the ciphertext and its 16-byte tag;
     * "Sabc" gives 12 + 4 + 16 = 32 bytes, which is 44 Base64 characters.
     */
    private fun encrypt(plain: String, key: String): String {
        // A new random IV for every encryption, because GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        // Binding the entry name as AAD means a value copied under a different key fails
        // authentication in decrypt.
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decrypt(stored: String, key: String): String {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is read back from the first IV_SIZE bytes; doFinal checks the tag on the rest and
        // throws if it does not match.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    /**
     * One-letter type tag followed by the value's text: 42 becomes "I42", true becomes "Btrue",
     * and the set {"a"} becomes T["a"]. Any other type throws IllegalArgumentException.
     */
    private fun encode(value: Any): String = when (value) {
        is String -> "S$value"
        is Int -> "I$value"
        is Long -> "L$value"
        is Float -> "F$value"
        is Boolean -> "B$value"
        is Set<*> -> "T" + gson.toJson(value)
        else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass}")
    }

    /**
     * The first character selects the type. Any tag other than S, I, L, F or B is parsed as a JSON
     * string array into a HashSet.
     */
    private fun decode(text: String): Any {
        val value = text.substring(1)
        return when (text[0]) {
            'S' -> value
            'I' -> value.toInt()
            'L' -> value.toLong()
            'F' -> value.toFloat()
            'B' -> value.toBoolean()
            else -> gson.fromJson(value, Array<String>::class.java).toHashSet()
        }
    }

    /** Collects changes; a null value means remove. Writing a key also drops its legacy copy. */
    private inner class Editor : SharedPreferences.Editor {
        /**
         * Insertion-ordered. Putting the same key again keeps the latest value at the key's first
         * position.
         */
        private val changes = LinkedHashMap<String, Any?>()
        private var clearAll = false

        private fun put(key: String, value: Any?): SharedPreferences.Editor {
            changes[key] = value
            return this
        }

        override fun putString(key: String, value: String?) = put(key, value)
        /**
         * Stores a copy, so later changes to the caller's set are not written.
         */
        override fun putStringSet(key: String, values: MutableSet<String>?) = put(key, values?.toSet())
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        /**
         * Removal is stored as null, exactly like putString(key, null).
         */
        override fun remove(key: String) = put(key, null)

        override fun clear(): SharedPreferences.Editor {
            clearAll = true
            return this
        }

        override fun commit(): Boolean = write(true)

        override fun apply() {
            write(false)
        }

        /**
         * Clearing is queued before the changes, so clear() followed by puts in the same editor
         * keeps the put values. Both files are cleared.
         */
        private fun write(sync: Boolean): Boolean {
            val editor = store.edit()
            val legacyEditor = legacy.prefs.edit()
            if (clearAll) {
                editor.clear()
                legacyEditor.clear()
            }
            for ((key, value) in changes) {
                // Every written or removed key also loses its legacy copy, so a later read cannot
                // bring an old value back.
                legacyEditor.remove(key)
                if (value == null) editor.remove(key) else editor.putString(key, encrypt(encode(value), key))
            }
            val written = if (sync) {
                // The non-short-circuit and runs both commits and returns true only when both
                // succeed.
                editor.commit() and legacyEditor.commit()
            } else {
                editor.apply()
                legacyEditor.apply()
                // apply reports success without waiting for the disk.
                true
            }
            // Listeners are called on a snapshot taken under the lock, so a callback may register
            // or unregister safely.
            val current = synchronized(listeners) { listeners.toList() }
            // Each listener hears once per changed key; a clear() with no puts notifies nobody.
            for (key in changes.keys) {
                current.forEach { it.onSharedPreferenceChanged(this@SpencerSecureStorage, key) }
            }
            return written
        }
    }

    companion object {
        private const val FILE_SUFFIX = "_secure"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private val random = SecureRandom()
        private val gson = Gson()

        @JvmStatic
        fun init(context: Context, name: String): Builder = Builder(context, name)

        @JvmStatic
        fun legacy(prefs: SharedPreferences, keyProvider: IKeyProvider): Legacy = Legacy(prefs, keyProvider)
    }
}
