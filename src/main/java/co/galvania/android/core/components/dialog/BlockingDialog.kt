/*
 * Non-cancelable dialog that switches between a loading layout and an error layout. showLoading
 * and showError only record the requested state; applyState shows it when the view exists, and
 * onViewCreated applies it again, so either may be called before the dialog is shown.
 */
package co.galvania.android.core.components.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.error.view.ErrorResolver

/** Blocking overlay showing either a loading state or an error with cancel and retry. */
class BlockingDialog : DialogFragment() {

    /**
     * Error texts and retry action, kept until the view exists to show them.
     */
    private class ErrorState(val title: String, val message: String, val cancelText: String, val retryText: String, val retry: () -> Unit)

    /** The requested error, or null for the loading state; applied whenever the view exists. */
    private var error: ErrorState? = null

    /**
     * Back presses and outside touches do not dismiss; only the cancel and retry buttons do.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.blocking_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading text comes from the arguments, so it survives recreation; a missing text
        // leaves the label empty.
        view.findViewById<TextView>(R.id.txt_blocking_loading).text = arguments?.getString(ARG_LOADING_TEXT)
        // Applies any state requested before the view existed.
        applyState()
    }

    fun showLoading() {
        error = null
        applyState()
    }

    fun showError(title: String, message: String, cancelText: String, retryText: String, retry: () -> Unit) {
        error = ErrorState(title, message, cancelText, retryText, retry)
        applyState()
    }

    /**
     * Title and body come from ErrorResolver; null parts become empty strings, and the button
     * labels are the core cancel and retry strings.
     */
    fun showError(activity: CoreActivity, error: Throwable, retry: () -> Unit) {
        val resolved = ErrorResolver.resolveError(activity, error)
        showError(
            resolved.title ?: "",
            resolved.body ?: "",
            activity.getString(R.string.core_general_cancel),
            activity.getString(R.string.core_general_retry),
            retry
        )
    }

    private fun applyState() {
        // Without a view the state stays stored, and onViewCreated applies it later.
        val root = view ?: return
        val state = error
        root.findViewById<View>(R.id.lyt_blocking_loading).visibility = if (state == null) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.lyt_blocking_error).visibility = if (state == null) View.GONE else View.VISIBLE
        if (state == null) return

        root.findViewById<TextView>(R.id.txt_blocking_title).text = state.title
        root.findViewById<TextView>(R.id.txt_blocking_message).text = state.message
        root.findViewById<Button>(R.id.btn_blocking_cancel).apply {
            text = state.cancelText
            // Cancel only dismisses; the retry action is not run.
            setOnClickListener { dismiss() }
        }
        root.findViewById<Button>(R.id.btn_blocking_retry).apply {
            text = state.retryText
            setOnClickListener {
                // The removal runs before retry, so a retry that shows the overlay again gets a fresh one.
                val fragmentManager = parentFragmentManager
                dismiss()
                fragmentManager.executePendingTransactions()
                state.retry()
            }
        }
    }

    companion object {
        private const val ARG_LOADING_TEXT = "loading_text"

        /**
         * Only the loading text goes into the arguments. The error state lives in a field, so a
         * recreated dialog starts in the loading state.
         */
        fun createInstance(loadingText: String?): BlockingDialog =
            BlockingDialog().apply {
                arguments = Bundle().apply { putString(ARG_LOADING_TEXT, loadingText) }
            }
    }
}
