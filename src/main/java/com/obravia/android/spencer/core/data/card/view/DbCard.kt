package com.obravia.android.spencer.core.data.card.view

/** A stored feed card: its type and its config as JSON. Two cards are equal when both match. */
abstract class DbCard<T : Any>(val cardType: String, val config: String) {
    private var creationDate: Long = System.currentTimeMillis()

    fun setCreationDate(millis: Long) {
        creationDate = millis
    }

    fun getCreationDate(): Long = creationDate

    override fun equals(other: Any?): Boolean = other is DbCard<*> && other.cardType == cardType && other.config == config

    override fun hashCode(): Int = 31 * cardType.hashCode() + config.hashCode()
}
