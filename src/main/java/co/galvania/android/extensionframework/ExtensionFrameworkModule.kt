/*
 * Registers the extension framework with the host module system as a React Native module whose
 * only real contributions are sync, one stream card type, one card renderer and a sample push.
 * Search, permissions, settings, menus, lifecycle hooks and push handling all return null, empty
 * lists, false or do nothing. Sync output from the service is wrapped into results tagged with
 * this module, and stream cards the host fires are handed to the same service. The service is
 * injected lazily through Koin, so the ExtensionFrameworkDI provider must be registered before
 * sync or a stream card first reaches it.
 */
package co.galvania.android.extensionframework

import android.content.Context

import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.dashboard.menu.MenuListItem
import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.core.extensions.example
import co.galvania.android.core.getstream.models.CoreStreamActivityModel
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.permission.module.IModulePermission
import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResultGroup
import co.galvania.android.core.settings.SettingConfig
import co.galvania.android.extensionframework.api.ExtensionFrameworkService
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationCard
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationStreamsModel

import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.data.sync.ModuleSyncResult
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.model.PushModel
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Observable

import org.koin.core.inject

class ExtensionFrameworkModule(context: Context, spencerConfig: SpencerConfig) : AbstractModule(context, spencerConfig) {

    override fun getDisplayName(): Int? = null

    /**
     * ExtensionFrameworkDI is the provider the lazily injected service below is resolved from.
     */
    override fun getInjectionProviders(appContext: Context): List<ModuleDIProvider> = listOf(ExtensionFrameworkDI)

    /**
     * The Koin delegate resolves the service only on first access, so constructing the module does
     * not need the DI graph yet; sync and fireStreamsCard both go through it.
     */
    private val extensionFrameworkService: ExtensionFrameworkService by inject()

    override fun getModuleConfigModel(): Class<*>? = null

    override fun getAnalyticsName(): String = "extension_framework"

    companion object {
        /**
         * MODULE_NAME and RN_MODULE_NAME hold the same string; getModuleName returns MODULE_NAME,
         * so sync results carry this value.
         */
        const val MODULE_NAME = "module_extension_framework"
        const val RN_MODULE_NAME = "module_extension_framework"
    }

    override fun onSearch(act: CoreActivity, query: String, searchRequests: MutableList<SearchRequest>): Observable<List<SearchResultGroup>>? = null

    override fun getSearchDataMapping(): List<SearchModelType>? = null

    override fun getSearchComponents(): List<Pair<Int, Class<out Any>>>? = null

    override fun getInAppDestinations(): List<Any> = emptyList()

    override fun getPermissions(): List<IModulePermission> = emptyList()

    // Stream cards
    override fun getStreamsCardTypes(): List<Class<out CoreStreamActivityModel>> =
        listOf(
            TriggerInvocationStreamsModel::class.java
        )

    // Sync
    override fun getSyncObservable(): Observable<ModuleSyncResult> = extensionFrameworkService.sync().map {
        // Each value the service emits is passed through unchanged as `it`, paired with this
        // module and its name so the receiver can tell which module produced it.
        ModuleSyncResult(this, getModuleName(), it)
    }

    override fun getLiveSyncObservable(): Observable<ModuleSyncResult>? = null

    override fun onLogin(isNewUser: Boolean) {}

    override fun onLogout() {}

    override fun onUserInfoReceived(user: SpencerUser) {}

    override fun onPushReceived(push: PushModel): Boolean = false

    // Supported push categories
    override fun getSupportedPushCategoryNames(): ArrayList<String> = arrayListOf()

    // Rendering

    override fun getSupportedCardTypes(): HashMap<String, Pair<Int, Class<out DbCard<out Any>>>> {
        // The card type string "TRIGGER_INVOCATION_CARD" selects the shared card_cell layout and
        // the TriggerInvocationCard class that renders it.
        return hashMapOf(
            "TRIGGER_INVOCATION_CARD" to Pair(R.layout.card_cell, TriggerInvocationCard::class.java)
        )
    }

    /**
     * Every stream model is forwarded to the service whatever its concrete type T is; this module
     * does no filtering itself.
     */
    override suspend fun <T : CoreStreamActivityModel> fireStreamsCard(model: T) {
        extensionFrameworkService.handleStreamsIO(model)
    }

    override fun generateSettingConfigs(): List<SettingConfig> = emptyList()

    override fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder): List<MenuListItem>? = null

    /**
     * Completes without emitting, so any search data fetch routed to this module yields no item.
     */
    override fun <T : Any?> fetchSearchData(url: String, type: Class<T>): Observable<T> {
        return Observable.empty<T>()
    }

    override fun getModuleName(): String = MODULE_NAME

    /**
     * Returning true marks the module as React Native backed.
     */
    override fun isReactNativeModule(): Boolean = true

    // region App Lifecycle
    // Functions in this region will be called on certain app states, like launch, and foreground
    override fun onAppLaunch() {
    }

    override fun onForeground() {
    }

    override fun onBackground() {
    }
    // endregion

    // region Notification & Debugging
    override fun getExamplePushNotifications(): List<RemoteMessage> = examplePushes

    /**
     * Built on first call to getExamplePushNotifications and then reused, so the same single
     * sample message is returned each time.
     */
    private val examplePushes: List<RemoteMessage> by lazy {
        listOf(
            RemoteMessage::class.example(
                "dashboard", "Test extension", "extension blabla", true
            )
        )
    }
    // endregion
}
