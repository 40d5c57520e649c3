/*
 * An AppCompat image view that takes its drawable and its tint from one style object, and setStyle
 * applies both in a single call.
 */
package co.galvania.android.core.view

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

/** An image view that shows an [ImageViewStyle]: a drawable tinted with a colour. */
class ImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    fun setStyle(style: ImageViewStyle) {
        setImageResource(style.drawable)
        // The colour resource is resolved to a colour int before it is set as the colour filter.
        setColorFilter(ContextCompat.getColor(context, style.color))
    }

    class ImageViewStyle(@DrawableRes val drawable: Int, @ColorRes val color: Int)
}
