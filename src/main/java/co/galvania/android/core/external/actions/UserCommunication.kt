package co.galvania.android.core.external.actions

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands an email address or phone number to the user's mail or dialer app.
 */
object UserCommunication {

    fun sendEmail(context: Context, address: String) {
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
    }

    fun makeCall(context: Context, number: String) {
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    private fun start(context: Context, intent: Intent) {
        // Needed because context may not be an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
