package com.obravia.android.spencer.core.user.api

/** The profile form: the current values and the form elements. */
data class ProfileFormResponse(
    val properties: Map<String, Any>?,
    val elements: List<Any>?
)
