package com.obravia.android.spencer.core.push.api.request

/** Turns a push category on or off for an endpoint. */
data class PushSubscribeBody(val enabled: Boolean)
