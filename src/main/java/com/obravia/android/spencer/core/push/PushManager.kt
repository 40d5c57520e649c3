/*
 * Dispatches a received Firebase message. The message is parsed into a PushModel and offered to
 * the modules in list order. It becomes a system notification only when no module takes it and it
 * carries a title or a body. On Android O and later the channel is created before each post, and a
 * url in the push becomes the notification's tap action.
 */
package com.obravia.android.spencer.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.galvania.android.core.module.AbstractModule
import co.novemberfive.android.spencer.core.R
import com.google.firebase.messaging.RemoteMessage
import com.obravia.android.spencer.core.push.model.PushModel

/** Hands a received push to the first module that takes its category, else shows it as a notification when it has a text. */
class PushManager(private val context: Context, private val modules: List<AbstractModule>) {

    /** Returns true when a module took the push. */
    fun onPushReceived(message: RemoteMessage): Boolean {
        val push = PushModel.fromRemoteMessage(message)
        // any stops at the first module that both lists the category and returns true; a module
        // that lists the category but returns false lets later modules try.
        val taken = modules.any { push.category in it.getSupportedPushCategoryNames() && it.onPushReceived(push) }
        // A push that has neither a title nor a body, and that no module took, is dropped without
        // a notification.
        if (!taken && (push.title != null || push.body != null)) showNotification(push)
        return taken
    }

    private fun showNotification(push: PushModel) {
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not duplicate it, so this runs before
            // every notification.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(push.title)
            .setContentText(push.body)
            .setAutoCancel(true)
        push.url?.let {
            // NEW_TASK is needed because the intent is started from a non-activity context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Intents that differ only in their data uri are still distinct PendingIntents, so
            // request code 0 does not make different urls share one; FLAG_IMMUTABLE is required
            // when targeting Android 12 and later.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        // The id is the data-class hashCode over all fields, so an identical push replaces its
        // earlier notification while differing pushes stack.
        manager.notify(push.hashCode(), builder.build())
    }

    companion object {
        private const val CHANNEL_ID = "push_default"
    }
}
