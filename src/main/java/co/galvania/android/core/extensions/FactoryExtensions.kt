package co.galvania.android.core.extensions

import com.google.firebase.messaging.RemoteMessage

import kotlin.reflect.KClass

private const val pushPrefix = "spencer-generic-envy"

/**
 * A simpler FCM notification creator, supply a url onto which a user should forward to.
 * It automatically prefixes the url with #pushPrefix.
 *
 * @param url The entry point of the navigation that should be triggered when receiving the notification.
 * It automatically gets prefixed with #pushPrefix unless it already contains it.
 * @param title The title that would be displayed in the outside of the application OS like the notification bar.
 * @param description The content body that would be displayed in the outside of the application OS like the notification bar
 * @param rawUri If you want to send an url that must not receive the scheme prefix. Set this to true
 * @param extraData A varargs param that accepts all Pairs of String. This gets added to the RemoteMessage
 * so you can use them to do something with the data passed with the push.
 * @return The built RemoteMessage.
 */
@JvmOverloads
fun KClass<RemoteMessage>.example(
    url: String,
    title: String = "Test",
    description: String = "Test description",
    rawUri: Boolean = false,
    vararg extraData: Pair<String, String>
): RemoteMessage {
    val builder = RemoteMessage.Builder("spencer")
    // Extra data is added first, so the fixed values added below replace any "url", "title" or
    // "body" keys in extraData.
    extraData.forEach {
        builder.addData(it.first, it.second)
    }

    // This is a substring match anywhere in the url, not only at its start. When rawUri is true,
    // the url is always sent unchanged.
    val sendUrl = if (!url.contains(pushPrefix) && !rawUri) {
        "$pushPrefix://$url"
    } else {
        url
    }

    return builder.addData("url", sendUrl)
        .addData("title", title)
        .addData("body", description)
        .build()
}

/**
 * A simpler FCM notification creator, supply a url onto which a user should forward to.
 * It automatically prefixes the url with #pushPrefix.
 *
 * @param url The entry point of the navigation that should be triggered when receiving the notification.
 * It automatically gets prefixed with #pushPrefix unless it already contains it.
 * @param title The title that would be displayed in the outside of the application OS like the notification bar.
 * @param description The content body that would be displayed in the outside of the application OS like the notification bar.
 * @param rawUri If you want to send an url that must not receive the scheme prefix. Set this to true
 * @param extraData A map of Strings. This gets added to the RemoteMessage
 * so you can use them to do something with the data passed with the push.
 * @return The built RemoteMessage.
 */
@JvmOverloads
fun KClass<RemoteMessage>.example(
    url: String,
    title: String = "Test",
    description: String = "Test description",
    rawUri: Boolean = false,
    extraData: Map<String, String>
): RemoteMessage {
    val builder = RemoteMessage.Builder("spencer")
    // Same order as the vararg overload: the fixed "url", "title" and "body" entries added below
    // replace any extraData keys with those names.
    extraData.forEach {
        builder.addData(it.key, it.value)
    }

    val sendUrl = if (!url.contains(pushPrefix) && !rawUri) {
        "$pushPrefix://$url"
    } else {
        url
    }

    return builder.addData("url", sendUrl)
        .addData("title", title)
        .addData("body", description)
        .build()
}
