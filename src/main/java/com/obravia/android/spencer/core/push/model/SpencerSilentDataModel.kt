/*
 * Reads a Firebase push message's data map into a model with one flag requesting a forced config
 * update.
 */
package com.obravia.android.spencer.core.push.model

import com.google.firebase.messaging.RemoteMessage

data class SpencerSilentDataModel(val forceConfigUpdate: Boolean) {

    companion object {
        @JvmStatic
        fun fromMessage(message: RemoteMessage?): SpencerSilentDataModel? {
            return message?.data?.let {
                // Only the exact value "true" sets the flag; an absent key or any other value
                // gives false.
                SpencerSilentDataModel(forceConfigUpdate = it[KEY_FORCE_CONFIG_UPDATE] == "true")
            }
        }

        private const val KEY_FORCE_CONFIG_UPDATE = "force_config_update"
    }
}
