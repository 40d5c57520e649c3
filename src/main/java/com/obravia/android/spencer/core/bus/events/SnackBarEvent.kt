package com.obravia.android.spencer.core.bus.events

import com.obravia.android.spencer.core.utils.SnackBarUtil

/** Bus event asking the foreground activity to show a snack bar. */
class SnackBarEvent(val message: String, val style: SnackBarUtil.Style, val duration: Int)
