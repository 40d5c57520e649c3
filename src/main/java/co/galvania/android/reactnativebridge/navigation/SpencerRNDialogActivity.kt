package co.galvania.android.reactnativebridge.navigation

import android.content.Context
import android.content.Intent

/**
 * Hosts a React Native dialog screen; opened from a running module, so never feature-flagged off.
 */
class SpencerRNDialogActivity : SpencerReactNativeActivity() {

    object IntentFactory {
        fun create(
            context: Context,
            dialogPath: String,
            moduleName: String,
            initialProperties: HashMap<String, Any?>
        ): Intent =
            SpencerReactNativeActivity.createIntent(context, SpencerRNDialogActivity::class.java, dialogPath, moduleName, initialProperties, true)
    }
}
