/*
 * A feed card for a My Day alert that shows one header with a task icon, the alert's update time
 * and its title. The config's time string is parsed with Joda DateTime both for the card's
 * creation date and for the header.
 */
package co.galvania.android.myday.cards.alert

import android.content.Context

import co.galvania.android.core.components.ComponentLibrary
import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CardCellHeaderModelNew
import co.galvania.android.core.view.ImageView.ImageViewStyle
import co.galvania.android.myday.R

import com.obravia.android.spencer.core.data.card.SpencerTemplateCard

import org.joda.time.DateTime

/** Feed card of a My Day alert: a header with its title and time. */
class AlertCard : SpencerTemplateCard<AlertCardConfig> {

    constructor() : super()
    constructor(config: String) : super(CARD_TYPE, config)
    constructor(config: AlertCardConfig) : super(CARD_TYPE, config) {
        // The creation date is taken from the alert's time, so a string that DateTime.parse cannot
        // read fails here, at construction.
        setCreationDate(DateTime.parse(config.updatedTime).millis)
    }

    override fun createCardComponents(context: Context, model: AlertCardConfig, position: Int): List<ComponentModel> =
        listOf(
            CardCellHeaderModelNew.withUpdatedDate(
                ImageViewStyle(R.drawable.ico_tasks, R.color.white_ripple_highlight),
                DateTime.parse(model.updatedTime),
                model.title
            )
        )

    override fun provideComponentResolver() = ComponentResolver(ComponentLibrary.allTypes)

    companion object {
        const val CARD_TYPE = "MYDAY_ALERT_CARD"
    }
}
