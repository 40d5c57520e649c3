/*
 * Registers chat as an app module whose only live behaviour is a button on user detail screens
 * that opens a chat with the shown user. Most framework hooks return null or empty results, or do
 * nothing. The module does declare one in-app destination, the "new-message" push category and one
 * example push. onModuleEnabled installs a UserDetailsFABPlugin on the injected UserProvider and
 * onModuleDisabled removes it, so the button exists only between those two calls. The plugin
 * builds a chat-detail URI with the injected SpencerUriBuilder and passes it to the RouteManager.
 */
package co.galvania.android.rn.messaging

import android.content.Context

import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.dashboard.menu.MenuListItem
import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.core.extensions.asCoreActivity
import co.galvania.android.core.extensions.example
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.permission.module.IModulePermission
import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResultGroup
import co.galvania.android.core.settings.SettingConfig
import co.galvania.android.core.user.detail.UserDetailsFABPlugin

import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.data.sync.ModuleSyncResult
import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.model.PushModel
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Observable

import org.koin.core.inject

class ChatModule(
    context: Context,
    spencerConfig: SpencerConfig
) : AbstractModule(context, spencerConfig) {

    /**
     * These are resolved lazily through Koin on first access, and the nullable types let the code
     * below check them before use.
     */
    private val userProvider: UserProvider? by inject<UserProvider>()
    private val spencerUriBuilder: SpencerUriBuilder? by inject<SpencerUriBuilder>()
    private val spencerRouteManager: RouteManager? by inject<RouteManager>()

    /**
     * Built once, on the first getExamplePushNotifications call.
     */
    private val examplePushes by lazy {
        listOf(
            RemoteMessage::class.example(
                url = "module_chat/detail?channel=aa4d47f5-b12a-4e08-16b7-97a4ac187608",
                description = "Example Chat Push",
                extraData = mapOf("type" to "test")
            )
        )
    }

    override fun getAnalyticsName() = "chat"
    override fun getDisplayName() = R.string.module_messaging_display_name
    override fun getExamplePushNotifications() = examplePushes
    override fun getLiveSyncObservable(): Observable<ModuleSyncResult>? = null
    override fun getModuleName() = ChatDestination.MODULE_NAME
    override fun getPermissions(): List<IModulePermission>? = null
    override fun getSearchComponents(): MutableList<Pair<Int,Class<out Any>>>? = null
    override fun getSearchDataMapping(): MutableList<SearchModelType>? = null
    override fun getSupportedCardTypes(): HashMap<String, Pair<Int, Class<out DbCard<*>>>>? = null
    override fun getSupportedPushCategoryNames(): ArrayList<String> = arrayListOf("new-message")
    override fun getSyncObservable(): Observable<ModuleSyncResult>? = null
    override fun getThemeName() = ""
    override fun onAppLaunch() {}
    override fun onBackground() {}
    override fun onForeground() {}
    override fun onKill() {}
    override fun onLogin(isNewUser: Boolean) {}
    override fun onLogout() {}
    /**
     * Returns false for every push without looking at it, even for the new-message category
     * declared above.
     */
    override fun onPushReceived(push: PushModel): Boolean = false
    override fun onSearch(
        act: CoreActivity,
        query: String,
        searchRequests: MutableList<SearchRequest>
    ): Observable<List<SearchResultGroup>>? = null
    override fun onUserInfoReceived(user: SpencerUser) {}

    /**
     * The returned Observable completes immediately without emitting, whatever url and type are
     * given.
     */
    override fun <T> fetchSearchData(url: String, type: Class<T>): Observable<T> = Observable.empty()

    override fun getInjectionProviders(appContext: Context) = emptyList<ModuleDIProvider>()
    override fun getInAppDestinations() = listOf(
        ChatDestination()
    )

    override fun generateSettingConfigs() = emptyList<SettingConfig>()
    override fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder) = emptyList<MenuListItem>()

    override fun onModuleEnabled() {
        userProvider?.userDetailsFabPlugin = object : UserDetailsFABPlugin {
            // The button shows only for an active user other than the signed-in one, compared with
            // != (that is, equals). While the signed-in user is null, every active user qualifies.
            override fun shouldDisplayFAB(displayedUser: SpencerUser) = displayedUser != userProvider?.user && displayedUser.isActive

            override fun onFABClicked(context: Context, displayedUser: SpencerUser) {
                // Copied into locals because delegated properties cannot be smart-cast, and the
                // null check below needs that.
                val spencerUriBuilder = spencerUriBuilder
                val spencerRouteManager = spencerRouteManager

                if (spencerUriBuilder != null && spencerRouteManager != null) {
                    // Returns quietly when the context cannot be turned into a CoreActivity.
                    val coreActivity = context.asCoreActivity() ?: return
                    // clear() comes first so no path or parameter left on the injected builder by
                    // an earlier use leaks in. The URI carries
                    // ChatDestination.DESTINATION_DETAIL_URL with serviceUuid set to the displayed
                    // user's service_uuid.
                    val uri = spencerUriBuilder
                        .clear()
                        .setPath(ChatDestination.DESTINATION_DETAIL_URL)
                        .setParam("serviceUuid", displayedUser.service_uuid)
                        .build()

                    spencerRouteManager.navigate(coreActivity, uri)
                }
            }
        }
    }

    override fun onModuleDisabled() {
        // Undoes onModuleEnabled by removing the plugin it installed.
        userProvider?.userDetailsFabPlugin = null
    }
}
