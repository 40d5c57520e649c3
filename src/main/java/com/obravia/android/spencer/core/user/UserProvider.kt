/*
 * Keeps the signed-in user's uuid, language, profile and login time in memory and in encrypted
 * shared preferences, and wraps the user API calls for details, the profile form and the profile
 * picture. The constructor reloads the stored state. login stores the uuid and language and then
 * fetches the user info, and every fetched user goes through saveUser, which persists it, resets
 * the crash-logging id and notifies modules. fullLogout and simpleLogout only raise
 * logoutIsInProgress and send an event; completeLogout does the clearing, and onForeground also
 * calls it, so a logout left in progress finishes when the app returns.
 */
package com.obravia.android.spencer.core.user

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Base64
import android.util.Base64OutputStream
import android.webkit.CookieManager

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.crashlogging.CrashLoggingService
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.novemberfive.android.spencer.core.R
import co.novemberfive.android.utils.crypto.SHA1
import co.galvania.android.authentication.data.spencerstorage.SpencerSecureStorage
import co.galvania.android.authentication.data.storage.IKeyProvider
import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.api.hateoas.HateoasInliner
import co.galvania.android.core.authentication.Authenticator
import co.galvania.android.core.coreabstractions.StateAwareInstance
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.forms.FormsProvider
import co.galvania.android.core.forms.SpencerForm
import co.galvania.android.core.forms.api.ApiFormMethod
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.module.lifecycle.LifeCycleManager
import co.galvania.android.core.profile.DefaultSiteCard
import co.galvania.android.core.profile.DefaultSiteCardConfig
import co.galvania.android.core.storage.UserSettings
import co.galvania.android.core.user.detail.UserDetailsFABPlugin

import com.obravia.android.spencer.core.bus.GlobalBus
import com.obravia.android.spencer.core.bus.events.SessionExpiredEvent
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.user.api.IUserService
import com.obravia.android.spencer.core.user.api.ProgressRequestBody
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.obravia.android.spencer.core.utils.GsonParser

import io.reactivex.Observable
import io.reactivex.Single

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Date

import okhttp3.MediaType
import okhttp3.RequestBody

import org.koin.core.KoinComponent
import org.koin.core.inject

import retrofit2.Response

/**
 * UserProvider provides service to get Spencer User related data and actions
 */
class UserProvider(
        private val context: Context,
        private val spencerConfig: SpencerConfig,
        private val mIUserService: IUserService,
        private val lifeCycleManager: LifeCycleManager,
        private val formsProvider: FormsProvider,
        val userSettings: UserSettings,
        private val hateoasInliner: HateoasInliner,
        private val mKeyProvider: IKeyProvider) :

    KoinComponent,
    StateAwareInstance() {

    /**
     * These strings are the keys of the stored preferences; changing one leaves data already saved
     * under the old key unread.
     */
    companion object {
        private val KEY_UUID = "UUID"
        private val KEY_LOGIN_DATE_AND_TIME = "LOGING_DATE_AND_TIME"
        private val KEY_PREFS_USER_INFO = "PREFS_USER_INFO"
        private val KEY_USERINFO_JSON = "userinfo_json"
        private val KEY_LANGUAGE = "LANGUAGE"
    }

    /**
     * Set by fullLogout and simpleLogout and cleared only by completeLogout, so the clearing runs
     * once per logout; volatile because the doFinally callback may run on whatever thread the
     * logout Single finishes on.
     */
    @Volatile
    private var logoutIsInProgress = false
    var userDetailsFabPlugin: UserDetailsFABPlugin? = null
    /**
     * init and completeLogout put an empty string here rather than null, which isLoggedIn treats
     * as logged out.
     */
    private var spencerUuid: String? = null
    private var language: String? = null
    /**
     * Null only when nothing was stored; after a logout it holds SpencerUser.EMPTY, not null.
     */
    private var spencerUser: SpencerUser? = null

    /**
     * Created on first use, which is the init block; the plain preferences file of the same name
     * and the key provider are passed in as the legacy source.
     */
    private val mSharedPreferences: SharedPreferences by lazy {
        SpencerSecureStorage
                .init(context, KEY_PREFS_USER_INFO)
                .withLegacy(SpencerSecureStorage.legacy(context.getSharedPreferences(KEY_PREFS_USER_INFO, Context.MODE_PRIVATE), mKeyProvider))
    }

    private val localeManager by inject<LocaleManager>()
    private val feedService by inject<FeedService>()
    private val authenticator by inject<Authenticator>()
    private val eventHubManager by inject<EventHubManager>()

    val uuid: String
        get() = "" + spencerUuid

    /**
     * Never null for callers: falls back to SpencerUser.EMPTY.
     */
    val user: SpencerUser
        get() = spencerUser ?: SpencerUser.EMPTY

    /**
     * All four parts must hold. After completeLogout the uuid and language are empty, so this is
     * false even though spencerUser is then the non-null EMPTY user.
     */
    val isLoggedIn: Boolean
        get() = (!TextUtils.isEmpty(spencerUuid)
                && spencerUser != null
                && !TextUtils.isEmpty(language)
                && !TextUtils.isEmpty(authenticator.accessToken))

    /**
     * The setter writes through with commit, so the value is on disk before it returns.
     */
    var lastLanguage: String?
        get() = this.language
        set(language) {
            this.language = language
            val editor = mSharedPreferences.edit()
            editor.putString(KEY_LANGUAGE, language)
            editor.commit()
        }

    /**
     * Each read builds a new request Observable; the received form is turned into a PUT form aimed
     * at the user's own endpoint, built from spencerUser's spencer_uuid while the fetch uses
     * spencerUuid.
     */
    val profileForm: Observable<SpencerForm>
        get() {
            val obs = mIUserService.getProfileForm(spencerUuid, "get_user_profile_form")
                    .map { form ->
                        val (properties, elements) = form
                        SpencerForm(
                                context.getString(R.string.core_profile_edit_title),
                                context.getString(R.string.core_general_submit),
                                elements,
                                properties,
                                null,
                                null,
                                ApiFormMethod.PUT,
                                spencerConfig.api.baseUrl + "/api/users/" + spencerUser?.spencer_uuid,
                                "put_user",
                                context.getString(R.string.core_profile_edit_loading_message)
                        )
                    }

            // The tag passed here is the same one passed to the service call.
            return ApiUtils.addApiLogic(obs, "get_user_profile_form")

        }

    /**
     * Milliseconds since the stored login time, as a Float: a login at time T read at T + 60000
     * gives 60000f. With no stored time the default is now, so the result is about 0.
     */
    val sessionLength: Float
        // Earlier versions stored the login time as a Float, which getLong does not read.
        get() = (Date().time - try {
            mSharedPreferences.getLong(KEY_LOGIN_DATE_AND_TIME, Date().time)
        } catch (e: ClassCastException) {
            mSharedPreferences.getFloat(KEY_LOGIN_DATE_AND_TIME, 0f).toLong()
        }).toFloat()

    /**
     * The listener is registered before the state is loaded. The crash-logging id is set only when
     * stored user JSON exists.
     */
    init {
        LifeCycleManager.ContextAware.registerListener(this)
        spencerUuid = mSharedPreferences.getString(KEY_UUID, "")
        language = mSharedPreferences.getString(KEY_LANGUAGE, "")

        val userInfoJson = mSharedPreferences.getString(KEY_USERINFO_JSON, "")
        if (!TextUtils.isEmpty(userInfoJson)) {
            spencerUser = GsonParser.singleton.parseFromJsonString(userInfoJson, SpencerUser::class.java)
            if (spencerUser == null) {
                ServiceProvider.get(LoggingService::class.java).log(this, "ERROR ! Failed to deserialize userinfo !")
                // this should never happen (GSON issue?)
                // but still better returning an empty user than crashing here completely
                spencerUser = SpencerUser.EMPTY
            }
            registerCrashlyticsUserId()
        }
    }

    /**
     * completeLogout returns at once unless a logout is in progress, so this only finishes a
     * pending one.
     */
    override fun onForeground() {
        super.onForeground()
        completeLogout()
    }

    /**
     * Sync critical user information, and adjust the feed entries accordingly.
     */
    fun sync(): Observable<Boolean> {
        // Trace with a user lacking a default site and the config allowing updates: the first sync
        // adds the card and marks it done; the next sync, with the flag set, takes the else branch
        // and removes the card. Each emission maps to true.
        return requestUserInfo().map { spencerUser ->
            if (null == spencerUser.defaultsite && spencerConfig.app.profile.canUpdateDefaultSite && !userSettings.hasDone("SHOW_DEFAULT_SITE_CARD")) {
                feedService.addOrUpdateUniqueCard(DefaultSiteCard(DefaultSiteCardConfig(context.getString(R.string.core_default_site_card_title),
                        context.getString(R.string.core_default_site_card_body),
                        context.getString(R.string.core_default_site_card_button))))
                userSettings.setHasDone("SHOW_DEFAULT_SITE_CARD", true)
            } else {
                feedService.removeCardsForType(DefaultSiteCard.CARD_TYPE)
            }
            true
        }
    }

    /**
     * Login user: stores the credentials and fetches the user info from the backend.
     */
    fun login(userId: String): Observable<SpencerUser> {
        // Read before saveCredentials overwrites it, so fireLogin can be told whether a different
        // user logged in.
        val oldUserId = spencerUuid

        // Must run before requestUserInfo, which reads spencerUuid for the request.
        saveCredentials(userId)
        saveSessionLength()

        // fireLogin runs for every user the request emits, after requestUserInfo's own saveUser
        // step.
        return requestUserInfo().doOnNext { user -> lifeCycleManager.fireLogin(userId != oldUserId) }
    }

    /**
     * Uses the current spencerUuid and saves every received user, so subscribers see the lifecycle
     * events of saveUser too.
     */
    fun requestUserInfo(): Observable<SpencerUser> {
        return ApiUtils.addApiLogic(
                mIUserService.getUserInfo(spencerUuid, "get_user_detail"),
                "get_user_detail"
        ).doOnNext { user ->
            saveUser(user)
        }
    }

    /**
     * Unlike requestUserInfo, this and getUserInfoForUuid do not store the result or notify
     * modules.
     */
    fun getUserInfoForAbsoluteUrl(userInfoUrl: String): Observable<SpencerUser> {
        return ApiUtils.addApiLogic(
                mIUserService.getUserInfoForUrl(userInfoUrl, "get_user_detail"),
                "get_user_detail"
        )
    }

    fun getUserInfoForUuid(uuid: String): Observable<SpencerUser> {
        return ApiUtils.addApiLogic(
                mIUserService.getUserInfo(uuid, "get_user_detail"),
                "get_user_detail"
        )
    }

    /**
     * Perform a logout against the Spencer OAuth server, and inform modules about the logout once the
     * logout request has finished.
     */
    fun fullLogout(reason: LogoutReason): Single<Boolean> {
        // Only the first call while logged in starts a logout; other calls get Single.just(true).
        // completeLogout sits in doFinally, so it runs on success, error or disposal, but only
        // once the returned Single is subscribed; until then the flag stays set and onForeground
        // finishes the clearing.
        if (!logoutIsInProgress && isLoggedIn) {
            logoutIsInProgress = true
            eventHubManager.sendEvent(context, "user", "logout", mapOf("reason" to reason))
            return authenticator.performLogoutRx(context).doFinally {
                completeLogout()
            }
        }
        return Single.just(true)
    }

    /**
     * Send out logout events for all affected modules within the app, but do not inform the server.
     * This method assumes, that a logout has already been performed.
     */
    fun simpleLogout(reason: LogoutReason) {
        // Works synchronously: local state is cleared by completeLogout before session-expired is
        // announced through the lifecycle manager and the global bus.
        if (!logoutIsInProgress && isLoggedIn) {
            logoutIsInProgress = true
            eventHubManager.sendEvent(context, "user", "logout", mapOf("reason" to reason))
            completeLogout()
            lifeCycleManager.fireSessionExpired()
            GlobalBus.getInstance().post(SessionExpiredEvent())
        }
    }


    /**
     * Update of the local user, to be used when changes are synced externally
     */
    fun saveUser(user: SpencerUser) {
        // Compared with equals, so a user equal to the stored one is ignored: nothing is written
        // and no event fires. The write uses commit, so storage is updated before modules are
        // notified.
        if (spencerUser == null || user != spencerUser) {
            spencerUser = user

            val editor = mSharedPreferences.edit()
            editor.putString(KEY_USERINFO_JSON, GsonParser.singleton.GsonDataToString(user))
            editor.commit()

            registerCrashlyticsUserId()

            ServiceProvider.get(LoggingService::class.java).log(this, "Notifying modules of new spencer userinfo.");
            lifeCycleManager.fireUserInfoReceived(user)
        }
    }

    /* Resizes the image to make sure the image is not exceeding the upload limit on the server.
     * Then the Bitmap is converted to a base64 string and uploaded as JSON string.
     */
    fun postProfilePicForUser(uuid: String, profilePicture: Bitmap): Observable<SpencerUser> {
        // Any exception while preparing the body is returned as an error Observable rather than
        // thrown to the caller.
        try {
            val base64Image = File(context.cacheDir.toString() + "/base64Image")
            // The file is deleted and recreated, so the append-mode stream below starts from an
            // empty file.
            base64Image.delete()
            base64Image.createNewFile()
            // 5242880 bytes is 5 × 1024 × 1024.
            val optimizedProfilePicture = optimizeFileSizeForUpload(profilePicture, 5242880) // max size 5 MB
            val fos = FileOutputStream(base64Image, true)
            // The JSON prefix, the base64 data and the closing quote and brace are written in this
            // order to form one JSON object with a data URI value.
            fos.write("{\"media\":\"data:image/jpeg;base64,".toByteArray())
            writeImageAsBase64ToStream(fos, optimizedProfilePicture)
            fos.write("\"}".toByteArray())
            fos.flush()
            fos.close()
            val body = RequestBody.create(MediaType.parse("application/json"), base64Image)
            // The progress listener ignores the percentage it receives.
            val requestBody = ProgressRequestBody(body, object : ProgressRequestBody.Listener {
                override fun onProgress(percentage: Int) {
                }
            })
            return ApiUtils.addApiLogic(
                    mIUserService.updateProfilePic(uuid, requestBody, "put_user"),
                    "put_user"
            )
        } catch (ex: Exception) {
            return Observable.error<SpencerUser>(ex)
        }
    }

    /**
     * Acts on the current spencerUuid, not on a passed uuid.
     */
    fun removeProfilePic(): Observable<Response<Void>> {
        return ApiUtils.addApiLogic(
                mIUserService.deleteProfilePic(spencerUuid, "delete_user_profile_pic"),
                "delete_user_profile_pic"
        )
    }

    /**
     * Stored as a Long, which sessionLength reads first; apply writes asynchronously, unlike the
     * commit calls elsewhere.
     */
    private fun saveSessionLength() {
        val editor = mSharedPreferences.edit()
        editor.putLong(KEY_LOGIN_DATE_AND_TIME, Date().time)
        editor.apply()
    }

    /**
     * The language saved is the locale's language at login time; the uuid and language share one
     * commit.
     */
    private fun saveCredentials(userId: String) {
        this.spencerUuid = userId
        language = localeManager.currentLocale(context).language

        val editor = mSharedPreferences.edit()
        editor.putString(KEY_UUID, spencerUuid)
        editor.putString(KEY_LANGUAGE, language)
        editor.commit()
    }

    /**
     * Always returns null; the output goes into the caller's stream. Exceptions are logged and not
     * rethrown, so postProfilePicForUser carries on with whatever bytes were written.
     */
    private fun writeImageAsBase64ToStream(outputStream: OutputStream, profilePicture: Bitmap): OutputStream? {
        try {
            // NO_WRAP keeps line breaks out of the encoded data, since they would sit inside the
            // JSON string value. Closing writes the last bytes and padding; NO_CLOSE keeps the
            // caller's stream open for the rest of the JSON.
            val b64 = Base64OutputStream(outputStream, Base64.NO_WRAP or Base64.NO_CLOSE)
            profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, b64)
            b64.close()
        } catch (ex: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, ex)
        }

        return null
    }

    /**
     * Resizes the image so that it fits within the given file size limit.
     */
    private fun optimizeFileSizeForUpload(profilePicture: Bitmap, maxFileSize: Int): Bitmap {
        // Take base64-JPEG costs into account
        val maxWidthHeightArea = Math.sqrt((maxFileSize / 4).toDouble()).toFloat()
        // With 5242880 the side is sqrt(1310720) ≈ 1144.87. For a 2000×1000 image the ratio is
        // 2.0: finalHeight = 572, heightDiff ≈ 286.43, so the target box is 1431.30 × 858.43,
        // truncated to 1431 × 858.
        val imageAspectRatio = profilePicture.width / profilePicture.height.toFloat()
        var imageNewWidth: Float
        var imageNewHeight: Float

        // Portrait images take the mirrored branch: the width shrinks with the ratio and half the
        // difference is added to both sides.
        if (imageAspectRatio < 1) {
            val finalWidth = (imageAspectRatio * maxWidthHeightArea).toInt().toFloat()
            val widthDiff = (maxWidthHeightArea - finalWidth) / 2
            imageNewHeight = maxWidthHeightArea + widthDiff
            imageNewWidth = finalWidth + widthDiff
        } else {
            val finalHeight = (maxWidthHeightArea / imageAspectRatio).toInt().toFloat()
            val heightDiff = (maxWidthHeightArea - finalHeight) / 2
            imageNewWidth = maxWidthHeightArea + heightDiff
            imageNewHeight = finalHeight + heightDiff
        }

        val optimizedImage = resizeImage(profilePicture, imageNewWidth.toInt(), imageNewHeight.toInt())
        // resizeImage returns the input bitmap itself when a bound is not positive, in which case
        // this config change applies to the caller's bitmap.
        optimizedImage.config = Bitmap.Config.ARGB_8888

        return optimizedImage
    }

    /**
     * Fits the image inside maxWidth × maxHeight keeping its aspect ratio; smaller images are
     * scaled up too. For 2000×1000 in 1431×858: ratioMax ≈ 1.668 is not above 2.0, so height =
     * 1431 / 2 = 715, giving 1431×715.
     */
    private fun resizeImage(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            if (ratioMax > ratioBitmap) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        } else {
            return image
        }
    }

    /*
     * Set hashed uuid to the crash logging service
     */
    private fun registerCrashlyticsUserId() {
        // The salted SHA-1 of service_uuid is sent instead of the raw id.
        val hashedUserId = SHA1.sha1(spencerConfig.analytics.userSalt + spencerUser?.service_uuid)
        ServiceProvider.get(CrashLoggingService::class.java).setUserId(hashedUserId)
    }

    /**
     * The flag is cleared first, so a second call during clearing returns at once. All stored
     * preferences are wiped, login time included, and fireLogout comes last so listeners see the
     * logged-out state.
     */
    private fun completeLogout() {
        if (!logoutIsInProgress) {
            return
        }
        logoutIsInProgress = false

        authenticator.clear()
        CookieManager.getInstance().removeAllCookies(null)
        val editor = mSharedPreferences.edit()
        editor.clear()
        editor.commit()

        spencerUuid = ""
        language = ""
        spencerUser = SpencerUser.EMPTY

        ServiceProvider.get(LoggingService::class.java).log(this, "Notifying modules of logout");
        lifeCycleManager.fireLogout()
    }
}
