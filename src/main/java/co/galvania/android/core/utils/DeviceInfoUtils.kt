package co.galvania.android.core.utils

import android.os.Build

/**
 * Facts about the device the app runs on.
 */
object DeviceInfoUtils {

    val runningOnHoneywell: Boolean
        get() = Build.MANUFACTURER.equals("Honeywell", ignoreCase = true)
}
