/*
 * Sends each app state event first to the modules it was built with, then to the weakly held
 * ContextAware listeners that are StateAwareInstances. Listeners of any other type, and ones
 * already garbage collected, are skipped at dispatch. Their WeakReference entries stay in the list
 * until clear is called.
 */
package co.galvania.android.core.module.lifecycle

import co.galvania.android.core.coreabstractions.StateAwareInstance
import co.galvania.android.core.module.AbstractModule

import com.obravia.android.spencer.core.user.data.SpencerUser

import java.lang.ref.WeakReference

/** The one dispatcher of the app's state to the modules and to the registered listeners. */
class LifeCycleManager(private val modules: List<AbstractModule>) {

    /** Listeners registered from anywhere; held weakly so screens and services can go away. */
    object ContextAware {
        private val listeners = ArrayList<WeakReference<Any>>()

        fun registerListener(listener: Any) {
            // Registering the same object twice adds two entries, so it is called twice per event.
            synchronized(listeners) { listeners.add(WeakReference(listener)) }
        }

        fun clear() {
            synchronized(listeners) { listeners.clear() }
        }

        internal fun stateAwareListeners(): List<StateAwareInstance> =
            synchronized(listeners) { listeners.mapNotNull { it.get() as? StateAwareInstance } }
    }

    fun fireLogin(isNewUser: Boolean) = fire { it.onLogin(isNewUser) }

    fun fireLogout() = fire { it.onLogout() }

    fun fireUserInfoReceived(user: SpencerUser) = fire { it.onUserInfoReceived(user) }

    fun fireSessionExpired() = fire { it.onSessionExpired() }

    fun fireForeground() = fire { it.onForeground() }

    fun fireBackground() = fire { it.onBackground() }

    private inline fun fire(event: (StateAwareInstance) -> Unit) {
        // Modules always receive an event before any listener does.
        modules.forEach(event)
        ContextAware.stateAwareListeners().forEach(event)
    }
}
