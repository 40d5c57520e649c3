/*
 * Holds the header's update time and the task count shown in the title.
 */
package co.galvania.android.myday.cards.summary

import org.joda.time.DateTime

data class SummaryCardModel(
    val updatedTime: DateTime,
    val totalTasks: Int
)
