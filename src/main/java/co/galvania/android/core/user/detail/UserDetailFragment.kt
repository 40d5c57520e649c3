/*
 * Shows one user's detail screen from a user passed as a JSON string in the fragment arguments.
 * newInstance serialises the user with GsonParser, and the lazy user property parses it back on
 * first read. onViewCreated then decides whether the action button appears, so the arguments must
 * be set before the view is created.
 */
package co.galvania.android.core.user.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.detail.DetailFragment

import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.obravia.android.spencer.core.utils.GsonParser

import org.koin.android.ext.android.inject

/** Shows a user; the FAB comes from UserProvider.userDetailsFabPlugin when it accepts the user. */
class UserDetailFragment : DetailFragment() {

    private val userProvider: UserProvider by inject()

    /**
     * Parsed once, on first access, from the string that newInstance stored under ARG_USER.
     */
    private val user: SpencerUser? by lazy {
        GsonParser.singleton.parseFromJsonString(arguments?.getString(ARG_USER), SpencerUser::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.user_detail_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fab = view.findViewById<View>(R.id.fab_user_detail)
        // A local copy lets the null check smart-cast, so the click lambda can use the user as
        // non-null.
        val user = user
        val plugin = userProvider.userDetailsFabPlugin
        // The button shows only when a user was parsed, a plugin is registered and the plugin
        // accepts this user. In every other case it is removed from the layout with GONE.
        if (user != null && plugin != null && plugin.shouldDisplayFAB(user)) {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener { plugin.onFABClicked(requireContext(), user) }
        } else {
            fab.visibility = View.GONE
        }
    }

    fun onBackPressed(): Boolean = childFragmentManager.popBackStackImmediate()

    companion object {
        private const val ARG_USER = "user"

        fun newInstance(user: SpencerUser): UserDetailFragment =
            UserDetailFragment().apply {
                arguments = Bundle().apply { putString(ARG_USER, GsonParser.singleton.GsonDataToString(user)) }
            }
    }
}
