package co.galvania.android.core.components

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Pairs layouts with component model classes and builds the view of a model. */
class ComponentResolver(private val types: List<Pair<Int, Class<*>>>) {

    fun createView(parent: ViewGroup, model: ComponentModel): View {
        val layout = types.last { it.second == model.javaClass }.first
        return LayoutInflater.from(parent.context).inflate(layout, parent, false).also { model.bind(it) }
    }
}
