package co.galvania.android.extensionframework.api

import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.getstream.models.CoreStreamActivityModel
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationCard
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationStreamsModel

import com.obravia.android.spencer.core.user.UserProvider

import io.reactivex.Observable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the feed's trigger invocation cards in line with the user's open trigger invocations. */
class ExtensionFrameworkService(
    private val api: ExtensionFrameworkApi,
    private val feedService: FeedService,
    private val userProvider: UserProvider
) {
    /** Replaces the feed's trigger invocation cards with the server's; emits the cards. */
    fun sync(): Observable<List<TriggerInvocationCard>> =
        ApiUtils.addApiLogic(api.getTriggerInvocations(userProvider.uuid, API_NAME), API_NAME)
            .map { response ->
                val cards = response.items.map { TriggerInvocationCard(it) }
                feedService.removeCardsForType(TriggerInvocationCard.CARD_TYPE)
                cards.forEach { feedService.addCard(it) }
                cards
            }

    /** A trigger invocation that arrives through the activity stream becomes a card in the feed. */
    suspend fun handleStreamsIO(model: CoreStreamActivityModel) = withContext(Dispatchers.IO) {
        if (model is TriggerInvocationStreamsModel) feedService.addCard(TriggerInvocationCard(model))
    }

    companion object {
        private const val API_NAME = "get_trigger_invocations"
    }
}
