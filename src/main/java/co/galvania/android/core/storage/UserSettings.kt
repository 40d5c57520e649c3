package co.galvania.android.core.storage

import android.content.Context

/** Plain per-install flags remembering which one-time things the user has done. */
class UserSettings(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasDone(key: String): Boolean = prefs.getBoolean(key, false)

    fun setHasDone(key: String, done: Boolean) {
        prefs.edit().putBoolean(key, done).apply()
    }

    companion object {
        private const val PREFS_NAME = "USER_SETTINGS"
    }
}
