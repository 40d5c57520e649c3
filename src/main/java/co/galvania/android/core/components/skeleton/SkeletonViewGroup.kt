/*
 * Puts a FrameLayout's children into a loading state. showLoading records the flag and sets each
 * current child's alpha, and both touch overrides read that flag.
 */
package co.galvania.android.core.components.skeleton

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/** Placeholder state: while loading its children are dimmed and take no touches. */
class SkeletonViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var isLoading = false
        private set

    /**
     * Only children present at this call are dimmed or restored; a child added later keeps its own
     * alpha.
     */
    fun showLoading(show: Boolean) {
        isLoading = show
        for (i in 0 until childCount) {
            getChildAt(i).alpha = if (show) LOADING_ALPHA else 1f
        }
    }

    /**
     * While loading, every event is intercepted and then consumed by onTouchEvent, so none reaches
     * a child.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isLoading || super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = isLoading || super.onTouchEvent(event)

    companion object {
        private const val LOADING_ALPHA = 0.3f
    }
}
