/*
 * A card header showing an optional icon, a title and an optional update time, bound into the
 * header layout.
 */
package co.galvania.android.core.components.card.cell

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.view.ImageView
import co.novemberfive.android.spencer.core.R

import org.joda.time.DateTime

/** A card's header: icon, title and the date it was updated. */
data class CardCellHeaderModelNew(val icon: ImageView.ImageViewStyle?, val updatedTime: DateTime?, val title: String) : ComponentModel {

    override fun bind(view: View) {
        val iconView = view.findViewById<ImageView>(R.id.img_card_icon)
        // A null icon sets the view to GONE.
        if (icon != null) iconView.setStyle(icon) else iconView.visibility = View.GONE
        view.findViewById<TextView>(R.id.txt_card_title).text = title
        // A null updatedTime sets the date text to null, which empties it.
        view.findViewById<TextView>(R.id.txt_card_date).text = updatedTime?.let {
            // The date and time are formatted for the device's locale and time settings.
            DateUtils.formatDateTime(view.context, it.millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        }
    }

    companion object {
        /**
         * Builds a header in which icon and time are always present.
         */
        fun withUpdatedDate(icon: ImageView.ImageViewStyle, updatedTime: DateTime, title: String) =
            CardCellHeaderModelNew(icon, updatedTime, title)
    }
}
