/*
 * Plugs My Day into the app's module system. It declares the module's names, its Koin definitions,
 * the three card types it puts in the feed, its push category and its React Native destination,
 * and it answers search and sync. Sync goes through the injected MyDaySyncService and is wrapped
 * in a ModuleSyncResult. Search maps each request through MyDayOnSearchFunction and gathers all
 * results into one group. Several hooks return null, empty or false, so the module offers no menu
 * items, permissions, settings, search components or live sync.
 */
package co.galvania.android.myday

import android.content.Context

import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.dashboard.menu.MenuListItem
import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.permission.module.IModulePermission
import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResultGroup
import co.galvania.android.core.settings.SettingConfig
import co.galvania.android.myday.api.MyDaySyncService
import co.galvania.android.myday.cards.alert.AlertCard
import co.galvania.android.myday.cards.critical.CriticalTaskCard
import co.galvania.android.myday.cards.summary.SummaryCard

import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.data.sync.ModuleSyncResult
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.model.PushModel

import io.reactivex.Observable

import org.koin.core.inject

import java.util.ArrayList
import java.util.HashMap

/**
 * My Day: urgent-task, summary and alert cards synced into the feed, task search and the React Native routes.
 */
class MyDayModule(context: Context, spencerConfig: SpencerConfig) : AbstractModule(context, spencerConfig) {

    /**
     * Resolved from Koin on first access. Its definition comes from MyDayDI, which
     * getInjectionProviders returns.
     */
    val myDaySyncService: MyDaySyncService by inject()
    val myDaySearchProvider = MyDaySearchProvider()

    override fun getModuleName() = MyDayConstantsProvider.MODULE_NAME
    override fun getAnalyticsName() = MyDayConstantsProvider.MODULE_IDENTIFIER
    override fun getDisplayName(): Int? = R.string.module_delhaizemyday_display_name
    override fun isReactNativeModule(): Boolean = true
    override fun getInjectionProviders(appContext: Context): List<ModuleDIProvider> = listOf(MyDayDI)

    /**
     * Fetching search data is not used here; the returned stream completes without items.
     */
    override fun <T : Any?> fetchSearchData(url: String, type: Class<T>): Observable<T> = Observable.empty()
    override fun getLiveSyncObservable(): Observable<ModuleSyncResult>? = null

    /**
     * Each card type maps to the shared card_cell layout and to the card's class. The keys are
     * read from each card's own CARD_TYPE, so they stay in step with the cards.
     */
    override fun getSupportedCardTypes(): HashMap<String, Pair<Int, Class<out DbCard<*>>>>? = hashMapOf(
        CriticalTaskCard.CARD_TYPE to Pair(R.layout.card_cell, CriticalTaskCard::class.java),
        SummaryCard.CARD_TYPE to Pair(R.layout.card_cell, SummaryCard::class.java),
        AlertCard.CARD_TYPE to Pair(R.layout.card_cell, AlertCard::class.java)
    )

    override fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder): List<MenuListItem>? = null
    override fun getInAppDestinations(): List<Any> = listOf(MyDayDestination())
    override fun getPermissions(): List<IModulePermission>? = null

    /**
     * This is the only push category the module declares. Pushes in it still go to the default
     * notification, because onPushReceived returns false.
     */
    override fun getSupportedPushCategoryNames(): ArrayList<String> = arrayListOf(MyDayConstantsProvider.PUSH_CATEGORY_NAME)

    /**
     * Leaves every push to the default notification.
     */
    override fun onPushReceived(push: PushModel): Boolean = false

    override fun getSearchComponents(): List<Pair<Int, Class<out Any>>>? = null
    override fun getSearchDataMapping(): List<SearchModelType>? = null

    /**
     * Each request carrying a task gives one result; all results form one group for the module.
     */
    override fun onSearch(
        act: CoreActivity,
        query: String,
        searchRequests: MutableList<SearchRequest>
    ): Observable<out List<SearchResultGroup>>? =
        Observable.fromIterable(searchRequests)
            .flatMap(MyDayOnSearchFunction(this))
            .toList()
            .map { listOf(SearchResultGroup(getModuleName(), it)) }
            .toObservable()

    /**
     * Each value from the sync service becomes one ModuleSyncResult that names this module.
     */
    override fun getSyncObservable(): Observable<ModuleSyncResult>? =
        myDaySyncService.sync().map { ModuleSyncResult(this, getModuleName(), it) }

    override fun generateSettingConfigs(): List<SettingConfig> = emptyList()
}
