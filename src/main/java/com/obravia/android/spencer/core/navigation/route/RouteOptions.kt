package com.obravia.android.spencer.core.navigation.route

import android.net.Uri

import co.galvania.android.core.app.CoreActivity

/** What a route handler gets: the activity to start from, the route's uri and its query parameters. */
class RouteOptions(val coreActivity: CoreActivity?, val uri: Uri, val queryParameters: Map<String, Any?>)
