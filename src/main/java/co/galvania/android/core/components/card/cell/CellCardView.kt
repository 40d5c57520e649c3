/*
 * Rebuilds the card's component views on every bind, stacked vertically, then hands itself to the
 * card's attach hook.
 */
package co.galvania.android.core.components.card.cell

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.obravia.android.spencer.core.data.card.SpencerTemplateCard

/** Shows a card as the views of its components, one under the other. */
class CellCardView<T : Any> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun bind(card: SpencerTemplateCard<T>, position: Int) {
        // Emptied first, so rebinding a recycled view does not add a second set of components.
        removeAllViews()
        // Without a parsed config the view stays empty and onViewAttached is not called.
        val model = card.parsedConfig ?: return
        val resolver = card.provideComponentResolver()
        // Views are added in the order the card creates its components, each built by the card's
        // own resolver.
        card.createCardComponents(context, model, position).forEach { addView(resolver.createView(this, it)) }
        card.onViewAttached(this)
    }
}
