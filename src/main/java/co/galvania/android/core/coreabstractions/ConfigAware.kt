package co.galvania.android.core.coreabstractions

/** Told when the app's config changes. */
interface ConfigAware {
    fun onConfigChanged()
}
