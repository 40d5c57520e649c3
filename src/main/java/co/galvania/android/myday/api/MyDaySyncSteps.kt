/*
 * Reusable RxJava steps of the My Day sync. A critical task's category becomes a CriticalTaskCard
 * that is stored through the service. The full list of critical cards then drives
 * CriticalCardsTransform, which syncs the critical cards, fetches alerts into AlertCards, syncs
 * those and emits both kinds. CriticalCardsCollector adds the alert cards to the feed, and
 * SyncResultMapper reduces the collected results to true. The extractors and the config mapper
 * reshape responses, while the fallbacks return empty streams.
 */
package co.galvania.android.myday.api

import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.core.feed.FeedService
import co.galvania.android.myday.R
import co.galvania.android.myday.api.model.AlertModel
import co.galvania.android.myday.api.model.MyTaskModel
import co.galvania.android.myday.api.model.TaskLinksResponse
import co.galvania.android.myday.api.model.taskPublication.CategoryModel
import co.galvania.android.myday.cards.alert.AlertCard
import co.galvania.android.myday.cards.alert.AlertCardConfig
import co.galvania.android.myday.cards.critical.CriticalCardConfig
import co.galvania.android.myday.cards.critical.CriticalTaskCard

import com.obravia.android.spencer.core.data.card.view.DbCard

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import org.koin.core.KoinComponent
import org.koin.core.get

/** Stores and returns the critical card of a task, tagged with its category's title. */
class CategoryCardMapper(
    private val service: MyDaySyncService,
    private val task: MyTaskModel
) : Function<CategoryModel, CriticalTaskCard> {
    /**
     * Takes the title, date and description from the task's publication, the tag from the
     * category, and the button label from the module's string resources.
     */
    override fun apply(category: CategoryModel): CriticalTaskCard {
        val card = CriticalTaskCard(
            CriticalCardConfig(
                task.id, task.task_publication.content_title,
                task.task_publication.created_at,
                category.title,
                task.task_publication.content_description,
                service.context.resources.getString(R.string.module_delhaizemyday_card_urgent_action)
            )
        )
        service.addCard(card)
        return card
    }
}

/** Drops stale critical cards, then syncs the alerts; emits the critical cards and the alert cards. */
class CriticalCardsTransform(private val service: MyDaySyncService) :
    Function<List<CriticalTaskCard>, ObservableSource<DbCard<*>>> {
    override fun apply(criticalCards: List<CriticalTaskCard>): ObservableSource<DbCard<*>> {
        // Runs before the alerts are fetched, with the full list of the current critical cards.
        service.syncCriticalCards(criticalCards)
        return service.getAlertTasks()
            .map { AlertCard(it) }
            .toList()
            .flatMapObservable { alertCards ->
                service.syncAlertCard(alertCards)
                // Critical cards come first in the emitted order, then the alert cards. An empty
                // alert list still emits every critical card.
                val cards: List<DbCard<*>> = criticalCards + alertCards
                Observable.fromIterable(cards)
            }
    }
}

/** Adds alert cards to the feed (critical cards are already there) and passes every card on. */
object CriticalCardsCollector : Function<DbCard<*>, DbCard<*>>, KoinComponent {
    override fun apply(card: DbCard<*>): DbCard<*> {
        // Critical cards are skipped here because CategoryCardMapper has already added them
        // through the service.
        if (card is AlertCard) {
            get<FeedService>().addCard(card)
        }
        return card
    }
}

/** The sync has completed. */
object SyncResultMapper : Function<List<Any>, Boolean> {
    /**
     * Ignores the collected results, so any completed list, even an empty one, maps to true.
     */
    override fun apply(results: List<Any>): Boolean = true
}

object AlertLinksExtractor : Function<TaskLinksResponse, Iterable<HrefLink>> {
    /**
     * The response's links are returned as they are, so they can be flattened one by one.
     */
    override fun apply(response: TaskLinksResponse): Iterable<HrefLink> = response.items
}

object AlertConfigMapper : Function<AlertModel, AlertCardConfig> {
    override fun apply(alert: AlertModel) = AlertCardConfig(alert.id, alert.title, alert.description, alert.created_at)
}

/** No alerts after a failure. */
object AlertErrorFallback : () -> Observable<AlertCardConfig> {
    override fun invoke(): Observable<AlertCardConfig> = Observable.empty()
}

object TaskLinksExtractor : Function<TaskLinksResponse, ObservableSource<HrefLink>> {
    override fun apply(response: TaskLinksResponse): ObservableSource<HrefLink> = Observable.fromIterable(response.items)
}

/** No critical tasks after a failure. */
object CriticalTasksErrorFallback : () -> Observable<MyTaskModel> {
    override fun invoke(): Observable<MyTaskModel> = Observable.empty()
}
