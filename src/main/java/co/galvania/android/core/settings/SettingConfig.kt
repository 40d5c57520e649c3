package co.galvania.android.core.settings

/** A setting a module adds to the settings screen. */
data class SettingConfig(val key: String, val titleResourceId: Int)
