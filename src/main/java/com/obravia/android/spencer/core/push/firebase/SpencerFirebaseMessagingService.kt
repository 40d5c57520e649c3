/*
 * Receives Firebase Cloud Messaging callbacks and hands them on. Each incoming message is logged
 * three ways and then passed to the injected PushManager. A token rotation only notifies the
 * injected IPushService. Koin's inject delegate resolves both collaborators lazily, on first use.
 */
package com.obravia.android.spencer.core.push.firebase

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import com.obravia.android.spencer.core.push.IPushService
import com.obravia.android.spencer.core.push.PushManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.android.ext.android.inject

class SpencerFirebaseMessagingService : FirebaseMessagingService() {

    private val pushManager : PushManager by inject()
    private val pushService : IPushService by inject()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        ServiceProvider.get(LoggingService::class.java).log(this, "FIREBASE RECEIVED A MESSAGE: is null ?" + (remoteMessage.data == null).toString())
        ServiceProvider.get(LoggingService::class.java).log(this, remoteMessage.data.toString())
        ServiceProvider.get(LoggingService::class.java).log(this, remoteMessage.toString())

        // The whole RemoteMessage is forwarded unchanged after logging, so PushManager gets every
        // part of it.
        pushManager.onPushReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The new token string is not passed on, because onTokenRefresh takes no arguments, so
        // using the new token means obtaining it another way, such as FCMTokenManager.getToken.
        pushService.onTokenRefresh()
    }
}
