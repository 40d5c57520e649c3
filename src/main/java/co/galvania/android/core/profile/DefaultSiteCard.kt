/*
 * A feed card built from a DefaultSiteCardConfig. It renders a text component and a one-button
 * footer, and its resolver adds the card's text layout to the library's types so TextModel can be
 * bound. The button builds the core/profile/edit uri with the injected SpencerUriBuilder and
 * navigates there through the injected RouteManager, from the activity behind the card's context.
 */
package co.galvania.android.core.profile

import android.content.Context
import android.view.View
import android.widget.TextView

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.components.ComponentLibrary
import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CardCellFooterModel
import co.galvania.android.core.extensions.asCoreActivity

import com.obravia.android.spencer.core.data.card.SpencerTemplateCard
import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder

import org.koin.core.inject

/**
 * Feed card asking the user to pick a default site; its button opens the profile editor.
 */
class DefaultSiteCard : SpencerTemplateCard<DefaultSiteCardConfig> {

    /**
     * Injected lazily through Koin on first use.
     */
    private val spencerUriBuilder: SpencerUriBuilder by inject()
    private val routeManager: RouteManager by inject()

    /**
     * The no-argument constructor passes nothing to the parent. The other two tag the card with
     * CARD_TYPE, starting from either a raw config string or a config model.
     */
    constructor() : super()
    constructor(config: String) : super(CARD_TYPE, config)
    constructor(model: DefaultSiteCardConfig) : super(CARD_TYPE, model)

    override fun createCardComponents(context: Context, model: DefaultSiteCardConfig, position: Int): List<ComponentModel> =
        listOf(
            TextModel(model.title, model.body),
            CardCellFooterModel.singleButton(model.buttonText) {
                // asCoreActivity gives null when no CoreActivity is behind the context, and
                // navigate receives that null as is. The builder is cleared before the path is
                // set.
                routeManager.navigate(
                    context.asCoreActivity(), spencerUriBuilder.clear()
                        .setPath("core/profile/edit")
                        .build()
                )
            }
        )

    override fun provideComponentResolver() = ComponentResolver(
        ComponentLibrary.allTypes + listOf<Pair<Int, Class<*>>>(R.layout.user_card_default_site_text to TextModel::class.java)
    )

    /** Title and body text of the card. */
    class TextModel(val title: String, val body: String) : ComponentModel {
        // Expects a view inflated from user_card_default_site_text that holds both text ids.
        override fun bind(view: View) {
            view.findViewById<TextView>(R.id.txt_default_site_title).text = title
            view.findViewById<TextView>(R.id.txt_default_site_body).text = body
        }
    }

    companion object {
        const val CARD_TYPE = "card_default_site"
    }
}
