/*
 * Declares what each feature module supplies to the app: identity, Koin definitions, sync and
 * live-sync streams, card types, menu items, permissions, push handling, search and settings. As a
 * StateAwareInstance it also receives the login, logout, foreground and other state calls that
 * LifeCycleManager sends to every module in its list. Subclasses must implement the abstract
 * members. The open ones default to false, null, an empty result or doing nothing. The
 * constructor's context and config are kept for subclasses.
 */
package co.galvania.android.core.module

import android.content.Context

import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.coreabstractions.StateAwareInstance
import co.galvania.android.core.dashboard.menu.MenuListItem
import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.core.getstream.models.CoreStreamActivityModel
import co.galvania.android.core.permission.module.IModulePermission
import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResultGroup
import co.galvania.android.core.settings.SettingConfig

import com.google.firebase.messaging.RemoteMessage
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.data.sync.ModuleSyncResult
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.model.PushModel

import io.reactivex.Observable

import org.koin.core.KoinComponent

/** A feature module of the app: what it shows, routes, syncs, searches and handles. */
abstract class AbstractModule(protected val context: Context, protected val spencerConfig: SpencerConfig) : StateAwareInstance(), KoinComponent {

    abstract fun getModuleName(): String
    abstract fun getAnalyticsName(): String
    abstract fun getDisplayName(): Int?
    open fun isReactNativeModule(): Boolean = false
    /**
     * Receives the application context as a parameter, separate from the context held by the
     * module.
     */
    abstract fun getInjectionProviders(appContext: Context): List<ModuleDIProvider>
    open fun getModuleConfigModel(): Class<*>? = null
    abstract fun <T> fetchSearchData(url: String, type: Class<T>): Observable<T>
    abstract fun getLiveSyncObservable(): Observable<ModuleSyncResult>?
    abstract fun getSupportedCardTypes(): HashMap<String, Pair<Int, Class<out DbCard<*>>>>?
    abstract fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder): List<MenuListItem>?
    abstract fun getInAppDestinations(): List<Any>
    abstract fun getPermissions(): List<IModulePermission>?
    abstract fun getSupportedPushCategoryNames(): ArrayList<String>
    abstract fun onPushReceived(push: PushModel): Boolean
    abstract fun getSearchComponents(): List<Pair<Int, Class<out Any>>>?
    abstract fun getSearchDataMapping(): List<SearchModelType>?
    abstract fun onSearch(act: CoreActivity, query: String, searchRequests: MutableList<SearchRequest>): Observable<out List<SearchResultGroup>>?
    abstract fun getSyncObservable(): Observable<ModuleSyncResult>?
    open fun getStreamsCardTypes(): List<Class<out CoreStreamActivityModel>>? = null
    /**
     * Suspending, so an override can do asynchronous work; the default ignores the model.
     */
    open suspend fun <T : CoreStreamActivityModel> fireStreamsCard(model: T) {}
    /**
     * Empty unless overridden, so a module without sample pushes need not override it.
     */
    open fun getExamplePushNotifications(): List<RemoteMessage> = emptyList()
    open fun getThemeName(): String = ""
    abstract fun generateSettingConfigs(): List<SettingConfig>

    /**
     * Further hooks beyond those of StateAwareInstance. All default to doing nothing, so
     * overriding any of them is optional.
     */
    open fun onAppLaunch() {}
    open fun onKill() {}
    open fun onModuleEnabled() {}
    open fun onModuleDisabled() {}
}
