package com.obravia.android.spencer.core.navigation

import co.novemberfive.android.utils.uri.UriBuilder

/** Builds the app's in-app route uris. */
class SpencerUriBuilder(scheme: String) : UriBuilder(scheme)
