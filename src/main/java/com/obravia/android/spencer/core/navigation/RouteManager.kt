/*
 * Maps route keys to handler methods that it finds by reflection on registered destination
 * objects, then sends uris to them. register scans the public methods for @Route and stores each
 * destination with its method. navigate rebuilds the key from the uri and invokes the handler with
 * a RouteOptions. A destination must be registered before navigate can resolve its routes.
 */
package com.obravia.android.spencer.core.navigation

import android.net.Uri

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.app.CoreActivity

import com.obravia.android.spencer.core.navigation.route.Route
import com.obravia.android.spencer.core.navigation.route.RouteOptions

import java.lang.reflect.Method

/** Routes in-app uris ("scheme://host/path?query") to the destination function whose @Route url is "host/path". */
class RouteManager {
    /**
     * Insertion-ordered; registering the same url again replaces the earlier handler but keeps its
     * place in the order.
     */
    private val handlers = LinkedHashMap<String, Pair<Any, Method>>()

    val routes: Set<String>
        get() = handlers.keys

    /** Registers every @Route function of [destination]. */
    fun register(destination: Any) {
        // javaClass.methods lists only public methods, including inherited ones.
        destination.javaClass.methods.forEach { method ->
            method.getAnnotation(Route::class.java)?.let { handlers[it.url] = destination to method }
        }
    }

    /** True when a handler took the uri. */
    fun navigate(activity: CoreActivity?, uri: Uri): Boolean {
        val route = uri.host.orEmpty() + uri.path.orEmpty()
        val (destination, method) = handlers[route] ?: run {
            ServiceProvider.get(LoggingService::class.java).log(this, "No route for $uri")
            return false
        }
        // A parameter repeated in the query keeps only its first value.
        val parameters = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }
        // The handler must take exactly one RouteOptions and return Boolean; any other signature
        // makes invoke or the cast throw.
        return method.invoke(destination, RouteOptions(activity, uri, parameters)) as Boolean
    }
}
