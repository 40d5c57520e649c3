/*
 * Critical card state; tag holds the category title, and action holds the button label.
 */
package co.galvania.android.myday.cards.critical

data class CriticalCardConfig(
    val id: Int,
    val title: String,
    val updatedTime: String,
    val tag: String,
    val description: String,
    val action: String
)
