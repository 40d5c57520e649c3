package com.obravia.android.spencer.core.navigation.route

/** Marks a destination function as the handler of an in-app route ("host/path"). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Route(val url: String)
