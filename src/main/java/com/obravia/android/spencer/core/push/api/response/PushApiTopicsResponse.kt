package com.obravia.android.spencer.core.push.api.response

import com.google.gson.annotations.SerializedName

/** One page of push topics; `next` is the following page's url (absent on the last page). */
class PushApiTopicsResponse(val next: String, val topics: List<Topic>) {
    class Topic(val name: String, val description: String?, @SerializedName("can_be_toggled") val canBeToggled: Boolean)
}
