package co.galvania.android.core.user.detail

import android.content.Context

import com.obravia.android.spencer.core.user.data.SpencerUser

/** Lets a module add an action button to the user detail screen. */
interface UserDetailsFABPlugin {
    fun shouldDisplayFAB(displayedUser: SpencerUser): Boolean
    fun onFABClicked(context: Context, displayedUser: SpencerUser)
}
