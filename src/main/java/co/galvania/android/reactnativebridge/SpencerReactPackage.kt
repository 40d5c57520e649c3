/*
 * Registers the app's native code with React Native: one native module, the dialog presenter, and
 * no view managers.
 */
package co.galvania.android.reactnativebridge

import co.galvania.android.reactnativebridge.components.SpencerRNDialogPresenter
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's native modules for React Native.
 */
class SpencerReactPackage : ReactPackage {

    /**
     * A new presenter is created for each React application context passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SpencerRNDialogPresenter(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
