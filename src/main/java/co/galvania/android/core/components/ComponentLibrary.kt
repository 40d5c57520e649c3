/*
 * The default layout-to-model pairs for card headers and footers, as used by a ComponentResolver.
 */
package co.galvania.android.core.components

import co.galvania.android.core.components.card.cell.CardCellFooterModel
import co.galvania.android.core.components.card.cell.CardCellHeaderModelNew
import co.novemberfive.android.spencer.core.R

/** The components every card can use. */
object ComponentLibrary {
    /**
     * ComponentResolver uses the last entry matching a model class, so a list that appends another
     * layout for the same class overrides these.
     */
    val allTypes: List<Pair<Int, Class<*>>> = listOf(
        R.layout.card_cell_header to CardCellHeaderModelNew::class.java,
        R.layout.card_cell_footer to CardCellFooterModel::class.java
    )
}
