package com.obravia.android.spencer.core.data.card

import android.content.Context

import co.galvania.android.core.components.ComponentModel
import co.galvania.android.core.components.ComponentResolver
import co.galvania.android.core.components.card.cell.CellCardView

import com.obravia.android.spencer.core.data.card.view.DbCard
import com.obravia.android.spencer.core.utils.GsonParser

import java.lang.reflect.ParameterizedType

import org.koin.core.KoinComponent

/** A feed card whose config is a model of type [T], shown as components in a CellCardView. */
abstract class SpencerTemplateCard<T : Any> : DbCard<T>, KoinComponent {

    constructor() : super("", "")
    constructor(cardType: String, config: String) : super(cardType, config)
    constructor(cardType: String, model: T) : super(cardType, GsonParser.singleton.GsonDataToString(model).orEmpty())

    /** The config parsed into the card's model class, or null when it can't be parsed. */
    val parsedConfig: T? by lazy { GsonParser.singleton.parseFromJsonString(config, modelClass()) }

    abstract fun createCardComponents(context: Context, model: T, position: Int): List<ComponentModel>

    open fun onViewAttached(view: CellCardView<*>) {}

    abstract fun provideComponentResolver(): ComponentResolver

    @Suppress("UNCHECKED_CAST")
    private fun modelClass(): Class<T> = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
}
