package co.galvania.android.core.utils

import com.squareup.otto.Bus

/** Unregisters a listener, ignoring one that is not registered. */
fun Bus.safeUnregister(listener: Any) {
    try {
        unregister(listener)
    } catch (e: IllegalArgumentException) {
        // not registered
    }
}
