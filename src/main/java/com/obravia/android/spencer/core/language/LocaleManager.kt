package com.obravia.android.spencer.core.language

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/** The app's languages: the one a context shows and the one the user prefers (the device's). */
class LocaleManager(private val context: Context) {

    @Suppress("DEPRECATION")
    fun currentLocale(context: Context): Locale = context.resources.configuration.locale

    fun fetchPreferredLocale(): Locale = Locale.getDefault()

    /** Makes [context]'s resources use [locale]. */
    @Suppress("DEPRECATION")
    fun forceLocale(context: Context, locale: Locale) {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
