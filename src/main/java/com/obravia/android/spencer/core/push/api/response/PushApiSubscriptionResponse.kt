package com.obravia.android.spencer.core.push.api.response

import com.obravia.android.spencer.core.push.model.PushSubscription

/** One page of the user's subscriptions; `next` is the following page's url (absent on the last page). */
class PushApiSubscriptionResponse(val next: String, val subscriptions: List<PushSubscription>)
