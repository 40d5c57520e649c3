package com.obravia.android.spencer.core.push.model

/** A push topic with whether this device is subscribed to it. */
data class PushCategory(val name: String, val description: String?, val enabled: Boolean, val canBeToggled: Boolean)
