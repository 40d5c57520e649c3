/*
 * A card footer holding one button, with its title and click action bound into the footer layout.
 */
package co.galvania.android.core.components.card.cell

import android.view.View
import android.widget.Button

import co.galvania.android.core.components.ComponentModel
import co.novemberfive.android.spencer.core.R

/** A card's footer: one button. */
class CardCellFooterModel(val title: String, val onClick: () -> Unit) : ComponentModel {

    /**
     * The layout must contain btn_card_action. The click listener is replaced on every bind, so
     * rebinding a reused view does not stack handlers.
     */
    override fun bind(view: View) {
        view.findViewById<Button>(R.id.btn_card_action).apply {
            text = title
            setOnClickListener { onClick() }
        }
    }

    companion object {
        fun singleButton(title: String, onClick: () -> Unit) = CardCellFooterModel(title, onClick)
    }
}
