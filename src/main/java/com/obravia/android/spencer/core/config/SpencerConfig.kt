/*
 * Holds the app config that load parses with Gson from an asset JSON file. The config is split
 * into nested sections for the API, app, analytics, push and auth, plus maps of feature and module
 * flags. Every constructor parameter has a default, so a section the file leaves out keeps its
 * default.
 */
package com.obravia.android.spencer.core.config

import android.content.Context

import co.novemberfive.android.spencer.core.R

import com.google.gson.Gson

/**
 * The app config, read from assets/spencer_config.json. The system property "spencer.baseUrl" points every server
 * address at one base URL (as the tests and the start example do with the stand-in server).
 */
class SpencerConfig(
    var api: Api = Api(),
    var app: App = App(),
    var analytics: Analytics = Analytics(),
    var push: Push = Push(),
    var auth: Auth = Auth(),
    var featureFlags: Map<String, Boolean> = emptyMap(),
    var modules: Map<String, Boolean> = emptyMap()
) {
    class Api(var baseUrl: String = "")
    class App(var profile: Profile = Profile(), var company: Company = Company())
    class Profile(var canUpdateDefaultSite: Boolean = false)
    class Company(var id: String? = null)
    class Analytics(var userSalt: String = "")
    class Push(
        var applicationId: String = "",
        var platformApplicationArn: String = "",
        var snsEndpoint: String = "",
        var snsAccessKey: String = "",
        var snsSecretKey: String = ""
    )
    class Auth(var logoutUrl: String = "")

    /**
     * Only an explicit true enables a module; a missing name or false both give false.
     */
    fun isModuleEnabled(moduleName: String): Boolean = modules[moduleName] == true

    companion object {
        private const val CONFIG_FILE = "spencer_config.json"

        /**
         * Read from the string resources, not from the JSON file.
         */
        fun getRoutingScheme(context: Context): String = context.getString(R.string.routing_scheme)

        fun load(context: Context): SpencerConfig {
            // use closes the asset reader even when parsing throws; a missing file throws here
            // instead of falling back to defaults.
            val config = context.assets.open(CONFIG_FILE).reader().use { Gson().fromJson(it, SpencerConfig::class.java) }
            // When the system property is set, it replaces the API base and derives the push and
            // logout addresses from it: base B gives B/sns/ and B/auth/logout.
            System.getProperty("spencer.baseUrl")?.let { baseUrl ->
                config.api.baseUrl = baseUrl
                config.push.snsEndpoint = "$baseUrl/sns/"
                config.auth.logoutUrl = "$baseUrl/auth/logout"
            }
            return config
        }
    }
}
