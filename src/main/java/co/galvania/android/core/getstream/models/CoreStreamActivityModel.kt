package co.galvania.android.core.getstream.models

/** An activity of the app's activity streams; modules handle the subclasses they support. */
open class CoreStreamActivityModel
