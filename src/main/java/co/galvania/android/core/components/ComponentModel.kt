package co.galvania.android.core.components

import android.view.View

/** A part of a card; it fills the views of the layout it is paired with in a ComponentResolver. */
interface ComponentModel {
    fun bind(view: View)
}
