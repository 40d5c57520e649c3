package co.galvania.android.core.feed

import com.obravia.android.spencer.core.data.card.view.DbCard

import java.util.Collections

/** The feed's store of cards, by card type; cards removed from it are kept in a deleted list. */
class FeedService {
    private val cards = ArrayList<DbCard<*>>()
    private val deletedCards = ArrayList<DbCard<*>>()

    /** Adds a card, replacing an equal one. */
    @Synchronized
    fun addCard(card: DbCard<*>) {
        cards.remove(card)
        cards.add(card)
    }

    /** Adds a card as the only one of its type. */
    @Synchronized
    fun addOrUpdateUniqueCard(card: DbCard<*>) {
        cards.removeAll { it.cardType == card.cardType }
        cards.add(card)
    }

    @Synchronized
    fun removeCard(card: DbCard<*>) {
        if (cards.remove(card)) deletedCards.add(card)
    }

    @Synchronized
    fun removeCardsForType(type: String) {
        cards.filter { it.cardType == type }.forEach { removeCard(it) }
    }

    @Synchronized
    fun <T> getAllCards(clazz: Class<T>, type: String): List<T> = cards.filter { it.cardType == type }.filterIsInstance(clazz)

    fun <T> getImmutableFeedCards(clazz: Class<T>, type: String): List<T> = Collections.unmodifiableList(getAllCards(clazz, type))

    @Synchronized
    fun <T> getDeletedCards(clazz: Class<T>, type: String): List<T> = deletedCards.filter { it.cardType == type }.filterIsInstance(clazz)
}
