/*
 * Builds Material snack bars on an activity's root view, with a background tint chosen by style.
 * The text overload shows the message as given. The error overload turns the throwable into text
 * with ErrorResolver; when a click listener is passed, it also adds an action and keeps the bar
 * until dismissed.
 */
package com.obravia.android.spencer.core.utils

import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.error.view.ErrorResolver

import com.google.android.material.snackbar.Snackbar

/** Shows styled snack bars on an activity's root view. */
object SnackBarUtil {

    /**
     * Each style carries a color resource id, which create resolves to a color int.
     */
    enum class Style(@ColorRes val color: Int) {
        CONFIRMATION(R.color.snackbar_confirmation),
        ERROR(R.color.snackbar_error),
        INFO(R.color.snackbar_info)
    }

    fun showSnackBar(activity: CoreActivity, message: String, style: Style, duration: Int): Snackbar =
        create(activity, message, style, duration).apply { show() }

    fun showSnackBar(activity: CoreActivity, error: Throwable, clickListener: View.OnClickListener?, actionText: String?): Snackbar {
        val resolved = ErrorResolver.resolveError(activity, error)
        // With an action the bar stays until dismissed; without one it uses the long duration.
        val duration = if (clickListener != null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
        // Prefers the resolved body, then the title, then an empty message.
        val snackbar = create(activity, resolved.body ?: resolved.title ?: "", Style.ERROR, duration)
        if (clickListener != null) {
            // A null actionText falls back to the generic retry string.
            snackbar.setAction(actionText ?: activity.getString(R.string.core_general_retry), clickListener)
        }
        snackbar.show()
        return snackbar
    }

    /**
     * setBackgroundTint needs a color int, so the resource id is resolved through ContextCompat.
     */
    private fun create(activity: CoreActivity, message: String, style: Style, duration: Int): Snackbar =
        Snackbar.make(activity.rootview, message, duration)
            .setBackgroundTint(ContextCompat.getColor(activity, style.color))
}
