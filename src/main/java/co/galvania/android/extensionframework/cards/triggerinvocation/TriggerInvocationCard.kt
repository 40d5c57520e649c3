/*
 * A feed card built from a trigger invocation: a header with the invocation's title and a
 * single-button footer that routes to the invocation's url inside the app. The CARD_TYPE constant
 * ties the cards to this class, and the route manager is injected lazily from Koin.
 */
package co.galvania.android.extensionframework.cards.triggerinvocation

import android.content.Context
import android.net.Uri

import co.galvania.android.core.components.ComponentLibrary
import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CardCellFooterModel
import co.galvania.android.core.components.card.cell.CardCellHeaderModelNew
import co.galvania.android.core.extensions.asCoreActivity
import co.galvania.android.extensionframework.R

import com.obravia.android.spencer.core.data.card.SpencerTemplateCard
import com.obravia.android.spencer.core.navigation.RouteManager

import org.koin.core.inject

/** A feed card for a trigger invocation: its title and a button that opens its route. */
class TriggerInvocationCard : SpencerTemplateCard<TriggerInvocationStreamsModel> {

    /**
     * The no-argument constructor leaves the type and the model to the superclass, while the other
     * two tag the card with CARD_TYPE.
     */
    constructor() : super()
    constructor(config: String) : super(CARD_TYPE, config)
    constructor(model: TriggerInvocationStreamsModel) : super(CARD_TYPE, model)

    private val routeManager: RouteManager by inject()

    override fun createCardComponents(context: Context, model: TriggerInvocationStreamsModel, position: Int): List<ComponentModel> =
        listOf(
            CardCellHeaderModelNew(null, null, model.title),
            CardCellFooterModel.singleButton(context.getString(R.string.module_extension_framework_card_action)) {
                // The url is parsed into a Uri only when the button is clicked, not when the card
                // is built.
                routeManager.navigate(context.asCoreActivity(), Uri.parse(model.url))
            }
        )

    override fun provideComponentResolver() = ComponentResolver(ComponentLibrary.allTypes)

    companion object {
        const val CARD_TYPE = "TRIGGER_INVOCATION_CARD"
    }
}
