/*
 * Builds an error panel by inflating R.layout.error_view into itself and keeping its image, title,
 * body and button views. showError logs the screen and the exception message, fills those views,
 * shows or hides the button, and makes the panel visible.
 */
package co.galvania.android.core.error.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.novemberfive.android.spencer.core.R

/** Full-area error state: image, title, body and an optional action button. */
class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val imgError: ImageView
    private val txtTitle: TextView
    private val txtBody: TextView
    private val btnAction: Button

    /**
     * Orientation and gravity are set before inflating, so the inflated children stack vertically
     * and are centered.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // findViewById calls below only succeed after this line.
        LayoutInflater.from(context).inflate(R.layout.error_view, this, true)
        imgError = findViewById(R.id.img_error)
        txtTitle = findViewById(R.id.txt_error_title)
        txtBody = findViewById(R.id.txt_error_body)
        btnAction = findViewById(R.id.btn_error_action)
    }

    fun showError(
        title: String?,
        body: String?,
        buttonTitle: String?,
        buttonListener: View.OnClickListener?,
        image: Drawable,
        exception: Throwable?,
        screenName: String?
    ) {
        // Logs on every call. A null exception or screenName appears as the text null in the
        // message.
        ServiceProvider.get(LoggingService::class.java).log(this, "Error shown on $screenName: ${exception?.message}")
        imgError.setImageDrawable(image)
        txtTitle.text = title
        txtBody.text = body
        btnAction.text = buttonTitle
        btnAction.setOnClickListener(buttonListener)
        // The button shows only when both a title and a listener are given. Its text and listener
        // are set either way, so a hidden button still holds them.
        btnAction.visibility = if (buttonTitle != null && buttonListener != null) View.VISIBLE else View.GONE
        // showError only ever makes the panel visible; it never hides it.
        visibility = View.VISIBLE
    }
}
