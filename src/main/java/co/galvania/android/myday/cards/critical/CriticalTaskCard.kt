/*
 * Builds a card that shows a header and a footer for one critical task. Both the footer action and
 * a tap on the whole card open the detail route with the task id. The constructor that takes a
 * config parses its updatedTime with Joda and uses it as the card's creation date.
 * createCardComponents stores the config so that the click listener set in onViewAttached can read
 * the id, so it has to run before a tap.
 */
package co.galvania.android.myday.cards.critical

import android.content.Context

import co.galvania.android.core.components.ComponentLibrary
import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CellCardView
import co.galvania.android.core.extensions.asCoreActivity
import co.galvania.android.myday.MyDayConstantsProvider
import co.galvania.android.myday.R

import com.obravia.android.spencer.core.data.card.SpencerTemplateCard
import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder

import org.joda.time.DateTime
import org.koin.core.inject

class CriticalTaskCard : SpencerTemplateCard<CriticalCardConfig> {

    constructor() : super()
    constructor(config: String) : super(CARD_TYPE, config)

    /**
     * DateTime.parse throws on a string that is not ISO-formatted, so a malformed updatedTime
     * fails construction.
     */
    constructor(config: CriticalCardConfig) : super(CARD_TYPE, config) {
        val dateTime: DateTime = DateTime.parse(config.updatedTime)
        setCreationDate(dateTime.millis)
    }

    companion object {
        const val CARD_TYPE: String = "MYDAY_CRITICAL_CARD"
    }

    /**
     * Both are injected through Koin and resolved lazily, on first access.
     */
    private val routeManager: RouteManager by inject()
    private val spencerUriBuilder: SpencerUriBuilder by inject()
    /**
     * Stays null until createCardComponents runs; while null, the card-tap route carries the text
     * "null" as the task id.
     */
    private var model: CriticalCardConfig? = null

    override fun createCardComponents(
        context: Context,
        model: CriticalCardConfig,
        position: Int
    ): List<ComponentModel> {
        this.model = model

        val headerModel = CriticalCardHeaderModel(
            title = model.title,
            updatedTime = DateTime.parse(model.updatedTime),
            tag = model.tag
        )

        // The footer label comes from a string resource; its click reads the id from the captured
        // model, not from the field.
        val footerModel = CriticalCardFooterModel(
            action = context.getString(R.string.module_delhaizemyday_card_urgent_action),
            onActionClick = {
                val spencerRoute = spencerUriBuilder
                    .clear()
                    .setPath(MyDayConstantsProvider.DESTINATION_DETAIL_URL)
                    .setParam(MyDayConstantsProvider.KEY_TASK_ID, model.id.toString())
                    .build()

                routeManager.navigate(
                    context.asCoreActivity(),
                    spencerRoute
                )
            }
        )

        // The body model is registered in the resolver but never emitted here, so only header and
        // footer render.
        return listOf(
            headerModel,
            footerModel
        )
    }

    override fun onViewAttached(view: CellCardView<*>) {
        super.onViewAttached(view)

        // A tap anywhere on the card goes to the same detail route as the footer action.
        view.setOnClickListener {
            val spencerRoute = spencerUriBuilder
                .clear()
                .setPath(MyDayConstantsProvider.DESTINATION_DETAIL_URL)
                .setParam(MyDayConstantsProvider.KEY_TASK_ID, model?.id.toString())
                .build()

            routeManager.navigate(
                it.context.asCoreActivity(),
                spencerRoute
            )
        }
    }

    override fun provideComponentResolver(): ComponentResolver {
        // Each pair binds a layout resource to the model class it renders.
        val components: List<Pair<Int, Class<*>>> = listOf(
            Pair(R.layout.critical_card_header_component, CriticalCardHeaderModel::class.java),
            Pair(R.layout.critical_card_body_component, CriticalCardBodyModel::class.java),
            Pair(R.layout.critical_card_footer_component, CriticalCardFooterModel::class.java)
        )

        // The card's own layouts are appended after the library's shared types.
        return ComponentResolver(ComponentLibrary.allTypes + components)
    }
}
