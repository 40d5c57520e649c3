/*
 * Pairs a Firebase instance ID with its push token.
 */
package com.obravia.android.spencer.core.push.firebase

data class FCMToken(val instanceID: String, val token: String)
