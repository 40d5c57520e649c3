package co.galvania.android.core.detail

import androidx.fragment.app.Fragment

/** Fragment hosted by DetailActivity; close() runs the listener the activity set. */
open class DetailFragment : Fragment() {

    private var closeListener: (() -> Unit)? = null

    fun setCloseListener(listener: () -> Unit) {
        closeListener = listener
    }

    protected fun close() {
        closeListener?.invoke()
    }
}
