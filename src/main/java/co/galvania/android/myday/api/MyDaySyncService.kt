/*
 * Fetches urgent tasks, alerts and an open-task count for the current user from IMyDayService and
 * turns them into feed cards through FeedService. sync chains the steps: each urgent task is
 * fetched through its link and mapped to a critical card (through its category when one is set).
 * The collected cards then pass through CriticalCardsTransform, the task count decides whether a
 * summary card is added or removed, and SyncResultMapper reduces everything to one Boolean. Task
 * and alert fetch failures are logged and replaced by fallback streams via handleResult. Card
 * writes are side effects inside the stream, so nothing changes until the returned Observable is
 * subscribed.
 */
package co.galvania.android.myday.api

import android.content.Context

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.core.feed.FeedService
import co.galvania.android.myday.R
import co.galvania.android.myday.api.model.AlertModel
import co.galvania.android.myday.api.model.MyTaskModel
import co.galvania.android.myday.api.model.TasksCountModel
import co.galvania.android.myday.api.model.taskPublication.CategoryModel
import co.galvania.android.myday.cards.alert.AlertCard
import co.galvania.android.myday.cards.alert.AlertCardConfig
import co.galvania.android.myday.cards.critical.CriticalCardConfig
import co.galvania.android.myday.cards.critical.CriticalTaskCard
import co.galvania.android.myday.cards.summary.SummaryCard
import co.galvania.android.myday.cards.summary.SummaryCardModel

import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.user.UserProvider

import io.reactivex.Observable

import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.inject

class MyDaySyncService(val context: Context, private val myDayService: IMyDayService) : KoinComponent {

    /**
     * Both are resolved lazily through Koin on first access, not at construction.
     */
    private val feedService: FeedService by inject()
    private val userProvider: UserProvider by inject()

    fun sync(): Observable<Boolean> {
        return getCriticalTasks()
            .flatMap { task ->
                if (task.category != null) {
                    // Tasks with a category need one more request, and card creation for that
                    // branch happens in CategoryCardMapper, which receives this service and the
                    // task.
                    getCategory(task.category).map(CategoryCardMapper(this, task))
                } else {
                    // Without a category, the card is built from the publication's title, creation
                    // time and description plus the localized urgent-action label.
                    val config = CriticalCardConfig(
                        task.id, task.task_publication.content_title,
                        task.task_publication.created_at,
                        "",
                        task.task_publication.content_description,
                        context.resources.getString(R.string.module_delhaizemyday_card_urgent_action)
                    )
                    val card = CriticalTaskCard(config)
                    // The card is written to the feed before it is emitted downstream.
                    addCard(card)
                    Observable.just(card)
                }
            }
            .toList()
            .flatMapObservable(CriticalCardsTransform(this))
            .map(CriticalCardsCollector)
            .toList()
            .flatMapObservable { getTasksCount() }
            .map { if (it.total != 0) addCard(SummaryCard(SummaryCardModel(DateTime.now(), it.total))) else feedService.removeCardsForType(SummaryCard.CARD_TYPE) }
            .toList()
            .map(SyncResultMapper)
            .toObservable()
    }

    /**
     * Counts tasks whose status is open or ongoing and copies the response count into a
     * TasksCountModel.
     */
    private fun getTasksCount(): Observable<TasksCountModel> {
        return ApiUtils.addApiLogic(
            myDayService.getTasksCount(
                userProvider.uuid,
                "open,ongoing"
            ), "get_my_day_tasks_count"
        )
            .map { TasksCountModel(it.count) }
    }

    /**
     * Fetches the alert list, extracts its links, fetches each alert and maps it to a config. On
     * error, the stream continues with what AlertErrorFallback yields.
     */
    internal fun getAlertTasks(): Observable<AlertCardConfig> {
        return ApiUtils.addApiLogic(
                myDayService.getAlerts(userProvider.uuid),
                "get_my_day_alerts"
        )
                .flatMapIterable(AlertLinksExtractor)
                .flatMap(this::getAlertDescription)
                .map(AlertConfigMapper)
                .onErrorResumeNext { throwable: Throwable -> handleResult(throwable, AlertErrorFallback) }
    }

    /**
     * Requests urgent tasks in the open or ongoing states. Because flatMap is used, the per-link
     * fetches may overlap and tasks may arrive in any order.
     */
    private fun getCriticalTasks(): Observable<MyTaskModel> {
        return ApiUtils.addApiLogic(
                            myDayService.getTasks(
                                userProvider.uuid,
                                "open,ongoing", "urgent"
                            ),
                            "get_my_day_tasks"
                        )
                            .flatMap(TaskLinksExtractor)
                            .flatMap(this::getTaskDescription)
                            .onErrorResumeNext { throwable: Throwable -> handleResult(throwable, CriticalTasksErrorFallback) }
    }

    private fun getAlertDescription(href: HrefLink): Observable<AlertModel> {
        return ApiUtils.addApiLogic(myDayService.getSingleAlert(
            href.href
        ), "get_my_day_alert")
    }

    private fun getTaskDescription(href: HrefLink): Observable<MyTaskModel> {
        return ApiUtils.addApiLogic(myDayService.getSingleTask(
            href.href
        ), "get_my_day_task")
    }

    fun getCategory(href: HrefLink): Observable<CategoryModel> {
        return ApiUtils.addApiLogic(myDayService.getCategory(
            href.href
        ), "get_my_day_category")
    }

    internal fun addCard(card: DbCard<*>) {
        if (card is SummaryCard) {
            feedService.getImmutableFeedCards(SummaryCard::class.java, SummaryCard.CARD_TYPE)
            feedService.getDeletedCards(SummaryCard::class.java, SummaryCard.CARD_TYPE)
            val parsedConfig = card.parsedConfig
            // A summary card is stored only when its config is missing or its total is nonzero;
            // all other card types go through plain addCard.
            if (parsedConfig == null || parsedConfig.totalTasks != 0) {
                feedService.addOrUpdateUniqueCard(card)
            }
        } else {
            feedService.addCard(card)
        }
    }

    /**
     * Removes stored critical cards that are absent from the given list, matched by the cards'
     * equals. Cards in the list are not added here.
     */
    internal fun syncCriticalCards(criticalCards: List<CriticalTaskCard>) {
        val oldCards = feedService.getAllCards(CriticalTaskCard::class.java, CriticalTaskCard.CARD_TYPE)
        for (card in oldCards) {
            if (!criticalCards.contains(card)) {
                feedService.removeCard(card)
            }
        }
    }

    /**
     * Same pruning as for critical cards, applied to alert cards.
     */
    internal fun syncAlertCard(alertsCards: List<AlertCard>) {
        val oldCards = feedService.getAllCards(AlertCard::class.java, AlertCard.CARD_TYPE)
        for (card in oldCards) {
            if (!alertsCards.contains(card)) {
                feedService.removeCard(card)
            }
        }
    }

    // Logs the error and returns the fallback value.
    private fun <T> handleResult(result: Throwable, onDone: () -> T): T {
        ServiceProvider.get(LoggingService::class.java).log(this, result.message)
        return onDone()
    }
}
