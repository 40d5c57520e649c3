/*
 * Builds a task summary card whose header shows an icon, the update time and a title with the task
 * count, and whose footer has one action button. Tapping the card and pressing the button both go
 * to the overview destination with the all-tasks page parameter. The two navigation paths share
 * the lazily injected URI builder and route manager. Each path clears the builder before setting
 * the path and parameter.
 */
package co.galvania.android.myday.cards.summary

import android.content.Context
import android.view.View
import co.galvania.android.core.components.ComponentLibrary
import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CardCellFooterModel
import co.galvania.android.core.components.card.cell.CardCellHeaderModelNew
import co.galvania.android.core.components.card.cell.CellCardView
import co.galvania.android.core.extensions.asCoreActivity
import co.galvania.android.core.view.ImageView.ImageViewStyle
import co.galvania.android.myday.MyDayConstantsProvider
import co.galvania.android.myday.R
import com.obravia.android.spencer.core.data.card.SpencerTemplateCard
import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import org.koin.core.inject

/**
 * Each constructor other than the no-argument one passes CARD_TYPE to the base card, along with
 * either a config string or a model.
 */
class SummaryCard : SpencerTemplateCard<SummaryCardModel> {

    /**
     * This one builder instance is reused for every navigation, so clear() must run first, or an
     * earlier path and parameters would carry over.
     */
    private val spencerUriBuilder: SpencerUriBuilder by inject()
    private val routeManager: RouteManager by inject()

    constructor() : super()
    constructor(config: String) : super(CARD_TYPE, config)
    constructor(model: SummaryCardModel) : super(CARD_TYPE, model)

    /**
     * The list order sets the display order: the header comes first and the footer second. The
     * position argument is not used.
     */
    override fun createCardComponents(context: Context, model: SummaryCardModel, position: Int): List<ComponentModel> =
        listOf(
            createHeader(context, model),
            createFooter(context)
        )

    override fun onViewAttached(view: CellCardView<*>) {
        super.onViewAttached(view)

        // This gives the whole card the same destination as the footer button.
        view.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    routeManager.navigate(
                        view.context.asCoreActivity(), spencerUriBuilder.clear()
                            .setPath(MyDayConstantsProvider.DESTINATION_OVERVIEW_URL)
                            .setParam(MyDayConstantsProvider.KEY_OVERVIEW_PAGE, MyDayConstantsProvider.OVERVIEW_PAGE_ALL_TASKS)
                            .build()
                    )
                }
            }
        )
    }

    /**
     * This merges the library's standard types with one extra mapping from the flags layout to
     * SummaryFlagsModel into a single flat list.
     */
    override fun provideComponentResolver() = ComponentResolver(
        listOf(
            ComponentLibrary.allTypes,
            listOf(
                R.layout.tasks_flags to SummaryFlagsModel::class.java
            )
        ).flatten()
    )

    private fun createHeader(context: Context, summary: SummaryCardModel) =
        CardCellHeaderModelNew.withUpdatedDate(
            iconTitle,
            summary.updatedTime,
            getTitle(context, summary)
        )

    /**
     * The singular text is used only when the count is exactly 1; 0 and every other value use the
     * multi text. For example, 1 puts "1" into the single template's {{value}}, and 5 puts "5"
     * into the multi template.
     */
    private fun getTitle(context: Context, summary: SummaryCardModel): String =
        if (summary.totalTasks == 1) {
            context
                .resources
                .getString(R.string.module_delhaizemyday_card_summary_title_single)
                .replace("{{value}}", summary.totalTasks.toString())
        } else {
            context
                .resources
                .getString(R.string.module_delhaizemyday_card_summary_title_multi)
                .replace("{{value}}", summary.totalTasks.toString())
        }

    /**
     * A custom getter, so every access builds a new ImageViewStyle.
     */
    private val iconTitle get() = ImageViewStyle(R.drawable.ico_tasks, R.color.white_ripple_highlight)

    /**
     * The button lambda keeps the context passed in, which is then used for navigation.
     */
    private fun createFooter(context: Context) =
        CardCellFooterModel.singleButton(
            context.resources.getString(R.string.module_delhaizemyday_card_summary_action)
        ) {
            routeManager.navigate(
                context.asCoreActivity(), spencerUriBuilder.clear()
                    .setPath(MyDayConstantsProvider.DESTINATION_OVERVIEW_URL)
                    .setParam(MyDayConstantsProvider.KEY_OVERVIEW_PAGE, MyDayConstantsProvider.OVERVIEW_PAGE_ALL_TASKS)
                    .build()
            )
        }

    companion object {
        const val CARD_TYPE = "MYDAY_SUMMARY_CARD"
    }
}
