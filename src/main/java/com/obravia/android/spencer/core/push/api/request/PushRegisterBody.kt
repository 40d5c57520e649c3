package com.obravia.android.spencer.core.push.api.request

/** The backend's record of this device's SNS endpoint. */
data class PushRegisterBody(val arn: String, val spencerUuid: String, val language: String)
