/*
 * Registers time tracking as a React Native module with the host app. It reports its name and
 * display string, adds one dashboard menu entry, and exposes TimeTrackingDestination so the
 * overview path resolves. Nearly every other hook returns null, an empty list or an empty
 * Observable, or does nothing, so the module has no sync, search, push handling, cards,
 * permissions or settings of its own. The menu entry's URI and the destination's @Route both read
 * SCREEN_ROUTE_OVERVIEW, which ties a tap on the entry to the screen.
 */
package co.galvania.android.timetracking

import android.content.Context

import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.dashboard.menu.MenuListItem
import co.galvania.android.core.dashboard.menu.MenuListItemKeyword
import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.core.getstream.models.CoreStreamActivityModel
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.permission.module.IModulePermission
import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResultGroup
import co.galvania.android.core.settings.SettingConfig

import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.data.sync.ModuleSyncResult
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.model.PushModel
import com.obravia.android.spencer.core.user.data.SpencerUser

import io.reactivex.Observable

import java.util.ArrayList
import java.util.HashMap

class TimeTrackingModule(context: Context, spencerConfig: SpencerConfig) : AbstractModule(context, spencerConfig) {

    companion object{
        /**
         * Also reused as RN_MODULE_NAME, the React Native module name passed to the host activity,
         * and returned as both the module name and the analytics name.
         */
        const val MODULE_NAME = "module_timetracking"
        const val RN_MODULE_NAME = MODULE_NAME
    }

    // Kept as one instance so that callers share the same list
    private val supportedPushCategoryNames = ArrayList<String>()


    override fun getModuleName() = MODULE_NAME
    override fun getAnalyticsName() = MODULE_NAME

    override fun getDisplayName(): Int? = R.string.module_timetracking_menu_item_overview
    override fun isReactNativeModule(): Boolean = true
    override fun getInjectionProviders(appContext: Context): List<ModuleDIProvider> = emptyList()

    override fun getModuleConfigModel(): Class<*>? = null
    override fun <T : Any?> fetchSearchData(url: String, type: Class<T>): Observable<T> = Observable.empty()
    override fun getLiveSyncObservable(): Observable<ModuleSyncResult>? = null
    override fun getSupportedCardTypes(): HashMap<String, Pair<Int, Class<out DbCard<out Any>>>>? = null
    /**
     * Calls clear() on the passed-in builder before setting the path, because the builder comes
     * from outside and may still hold an earlier path; the result points at
     * module_timetracking/overview.
     */
    override fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder): List<MenuListItem> {
        return listOf(
            MenuListItem(
                iconResource = R.drawable.ico_time,
                elementID = "ico_time",
                titleResourceId = R.string.module_timetracking_menu_item_overview,
                displayName = R.string.module_timetracking_menu_item_overview,
                keywords = MenuListItemKeyword(R.string.module_timetracking_menu_item_overview_keywords),
                descriptionResourceId = R.string.module_timetracking_menu_item_overview,
                uri = spencerUriBuilder.clear()
                    .setPath(TimeTrackingDestination.SCREEN_ROUTE_OVERVIEW)
                    .build(),
                moduleName = "timetracking"
            )
        )
    }

    override fun getInAppDestinations(): List<Any> = listOf(TimeTrackingDestination)

    override fun getPermissions(): List<IModulePermission> = emptyList()

    /**
     * Returns the same empty list on every call; nothing in this class adds to it.
     */
    override fun getSupportedPushCategoryNames(): ArrayList<String> = supportedPushCategoryNames

    /**
     * Always returns false, whatever the push.
     */
    override fun onPushReceived(push: PushModel): Boolean = false

    override fun getSearchComponents(): MutableList<Pair<Int, Class<out Any>>>? = null

    override fun getSearchDataMapping(): MutableList<SearchModelType>? = null

    override fun onSearch(
        act: CoreActivity,
        query: String,
        searchRequests: MutableList<SearchRequest>
    ): Observable<MutableList<SearchResultGroup>>? = null

    override fun getSyncObservable(): Observable<ModuleSyncResult>? = null

    /**
     * Returns an empty list rather than null, unlike the search and sync hooks around it.
     */
    override fun getStreamsCardTypes(): List<Class<out CoreStreamActivityModel>>? = emptyList()

    override fun onAppLaunch() {}

    override fun onForeground() {}

    override fun onBackground() {}

    override fun onLogin(isNewUser: Boolean) {}

    override fun onLogout() {}

    override fun onUserInfoReceived(user: SpencerUser) {}

    override fun generateSettingConfigs(): List<SettingConfig> = emptyList()

}
