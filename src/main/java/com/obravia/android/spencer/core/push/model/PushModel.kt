package com.obravia.android.spencer.core.push.model

import com.google.firebase.messaging.RemoteMessage

/** A received push: its category (data key "type"), texts, url and all of its data. */
data class PushModel(
    val category: String?,
    val title: String?,
    val body: String?,
    val url: String?,
    val data: Map<String, String>
) {
    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"
        private const val KEY_URL = "url"

        @JvmStatic
        fun fromRemoteMessage(message: RemoteMessage): PushModel = message.data.let {
            PushModel(it[KEY_TYPE], it[KEY_TITLE], it[KEY_BODY], it[KEY_URL], it)
        }
    }
}
