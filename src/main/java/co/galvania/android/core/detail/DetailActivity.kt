/*
 * Shows one fragment in frm_content and picks its setup by whether saved state exists: on first
 * creation it calls loadFragment, and on recreation it only sets the close listener again on the
 * restored DetailFragment. Back presses go first to a UserDetailFragment if one is shown.
 */
package co.galvania.android.core.detail

import android.os.Bundle

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.user.detail.UserDetailFragment

/**
 * A screen that hosts a single fragment in R.id.frm_content.
 * Subclasses add their fragment in loadFragment; a restored DetailFragment closes this activity.
 */
open class DetailActivity : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.detail_activity)
        // On recreation the fragment manager brings back the fragment, so only its listener is set
        // again rather than loading another.
        if (savedInstanceState != null) {
            onRestoreFragments()
        } else {
            loadFragment()
        }
    }

    private fun onRestoreFragments() {
        (supportFragmentManager.findFragmentById(R.id.frm_content) as? DetailFragment)?.let { fragment ->
            fragment.setCloseListener {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.frm_content)
        val inner = (currentFragment as? UserDetailFragment) ?: return super.onBackPressed()
        // A true result ends the back press here; otherwise the default back handling runs.
        if (inner.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Empty by default and called only on first creation.
     */
    open fun loadFragment() {
    }

    override val moduleId = "module_common"

    override fun getScreenName(): String? = null

    override val useDefaultTracker: Boolean = false

}
