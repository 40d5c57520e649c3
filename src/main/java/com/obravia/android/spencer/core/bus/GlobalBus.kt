package com.obravia.android.spencer.core.bus

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/** The app-wide event bus; events may be posted from any thread. */
class GlobalBus private constructor() {
    companion object {
        private val bus = Bus(ThreadEnforcer.ANY)

        @JvmStatic
        fun getInstance(): Bus = bus
    }
}
