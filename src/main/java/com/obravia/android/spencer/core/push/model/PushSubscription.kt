package com.obravia.android.spencer.core.push.model

/** A topic the user is subscribed to. */
data class PushSubscription(val topic: String)
