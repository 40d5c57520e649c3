package co.galvania.android.myday.cards.summary

import android.view.View
import android.widget.TextView

import co.galvania.android.core.components.ComponentModel
import co.galvania.android.myday.R

/** A line of task flags under the summary header. */
class SummaryFlagsModel(val flags: String) : ComponentModel {
    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.txt_tasks_flags).text = flags
    }
}
