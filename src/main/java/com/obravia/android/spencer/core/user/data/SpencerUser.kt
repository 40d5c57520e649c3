package com.obravia.android.spencer.core.user.data

import co.galvania.android.core.api.data.HrefLink

import com.google.gson.annotations.SerializedName

/** The signed-in user as the users API returns it. */
data class SpencerUser(
    val spencer_uuid: String? = null,
    val service_uuid: String? = null,
    val defaultsite: HrefLink? = null,
    @SerializedName("is_active") val isActive: Boolean = false
) {
    companion object {
        @JvmField
        val EMPTY = SpencerUser()
    }
}
