/*
 * Component models of the critical task card. The header, body and footer each bind their values
 * to views found by id inside the view they are given.
 */
package co.galvania.android.myday.cards.critical

import android.view.View
import android.widget.Button
import android.widget.TextView

import co.galvania.android.core.components.ComponentModel
import co.galvania.android.myday.R

import org.joda.time.DateTime

/** Title, update time and category tag of a critical card. */
class CriticalCardHeaderModel(val title: String, val updatedTime: DateTime, val tag: String) : ComponentModel {
    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.txt_critical_title).text = title
        // Formatted day first with a 24-hour time, in the time zone the DateTime carries.
        view.findViewById<TextView>(R.id.txt_critical_time).text = updatedTime.toString("dd/MM/yyyy HH:mm")
        view.findViewById<TextView>(R.id.txt_critical_tag).text = tag
    }
}

class CriticalCardBodyModel(val description: String) : ComponentModel {
    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.txt_critical_description).text = description
    }
}

/** The urgent-action button of a critical card. */
class CriticalCardFooterModel(val action: String, val onActionClick: () -> Unit) : ComponentModel {
    override fun bind(view: View) {
        val button = view.findViewById<Button>(R.id.btn_critical_action)
        button.text = action
        // The callback runs on each click, and binding the view again replaces the listener.
        button.setOnClickListener { onActionClick() }
    }
}
