package com.obravia.android.spencer.core.bus.events

/** Posted when the session ended without the user logging out. */
class SessionExpiredEvent
