package co.galvania.android.core.coreabstractions

import com.obravia.android.spencer.core.user.data.SpencerUser

/** A long-lived instance told of the app's state through LifeCycleManager once registered with it. */
abstract class StateAwareInstance {
    open fun onForeground() {}
    open fun onBackground() {}
    open fun onLogin(isNewUser: Boolean) {}
    open fun onLogout() {}
    open fun onUserInfoReceived(user: SpencerUser) {}
    open fun onSessionExpired() {}
}
