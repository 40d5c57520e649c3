/*
 * Alert card state; updatedTime must parse as a Joda DateTime.
 */
package co.galvania.android.myday.cards.alert

data class AlertCardConfig(
    val id: Int,
    val title: String,
    val description: String,
    val updatedTime: String
)
