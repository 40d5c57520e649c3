/*
 * Stores the access token in SpencerSecureStorage on top of the plain prefs file "AUTHENTICATOR",
 * which is migrated entry by entry, and resolves the key provider from Koin. Logout opens the
 * configured logout page in a browser and completes a Single when LogoutResponseHandler receives
 * the redirect back.
 */
package co.galvania.android.core.authentication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.authentication.data.spencerstorage.SpencerSecureStorage
import co.galvania.android.authentication.data.storage.IKeyProvider
import co.galvania.android.core.authentication.redirecthandlers.LogoutResponseHandler

import com.obravia.android.spencer.core.config.SpencerConfig

import io.reactivex.Single

import org.koin.core.KoinComponent
import org.koin.core.get

/** Keeps the sign-in access token in secure storage and performs the server logout. */
class Authenticator(private val context: Context, private val spencerConfig: SpencerConfig) : KoinComponent {

    /**
     * Built on first use. The legacy file and the base name are both "AUTHENTICATOR", so the
     * encrypted data lives in "AUTHENTICATOR_secure".
     */
    private val prefs: SharedPreferences by lazy {
        SpencerSecureStorage
                .init(context, PREFS_NAME)
                .withLegacy(SpencerSecureStorage.legacy(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), get<IKeyProvider>()))
    }

    /**
     * The getter may migrate a legacy token. Setting null removes the entry, and commit makes the
     * write synchronous.
     */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_ACCESS_TOKEN, value).commit()
        }

    /**
     * Opens the logout page; the Single resolves when it redirects back to [LogoutResponseHandler].
     */
    fun performLogoutRx(context: Context): Single<Boolean> = Single.create { emitter ->
        LogoutResponseHandler.onResponse = { successful ->
            LogoutResponseHandler.onResponse = { }
            emitter.onSuccess(successful)
        }
        // The handler is installed before the page opens. It resets itself to a no-op after the
        // first response, so later redirects do not reach this emitter. A second call replaces the
        // handler of an earlier pending one.
        ServiceProvider.get(LoggingService::class.java).log(this, "Opening logout page")
        val redirect = "${SpencerConfig.getRoutingScheme(context)}://logout"
        val logoutUri = Uri.parse(spencerConfig.auth.logoutUrl).buildUpon().appendQueryParameter("post_logout_redirect_uri", redirect).build()
        val intent = Intent(Intent.ACTION_VIEW, logoutUri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Clears both the encrypted and the legacy file.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFS_NAME = "AUTHENTICATOR"
        private const val KEY_ACCESS_TOKEN = "ACCESS_TOKEN"
    }
}
