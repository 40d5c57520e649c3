/*
 * Hosts one React Native screen inside a CoreActivity. The intent, built by createIntent, carries
 * the component name, the module name, the initial properties and an override flag. onCreate
 * checks the module against the config, then starts the React app in a ReactRootView. It forwards
 * resume, pause, destroy and back events to the shared ReactInstanceManager, and each forward is
 * guarded by rootView, so an activity that finished early touches nothing in React.
 */
package co.galvania.android.reactnativebridge.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import co.galvania.android.core.app.ApplicationController
import co.galvania.android.core.app.CoreActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

/**
 * Hosts one React Native component of a module; finishes at once when the module is disabled,
 * unless the intent overrides that.
 */
open class SpencerReactNativeActivity : CoreActivity(), DefaultHardwareBackBtnHandler {

    /**
     * Stays null when onCreate finishes early, and the lifecycle methods use it as the sign that
     * React was started.
     */
    private var rootView: ReactRootView? = null

    /**
     * Read from the application each time. The application must implement ReactApplication, or the
     * cast fails.
     */
    private val instanceManager: ReactInstanceManager
        get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

    override val moduleId: String?
        get() = intent?.getStringExtra(EXTRA_MODULE_NAME)

    override fun getScreenName(): String? = intent?.getStringExtra(EXTRA_COMPONENT_NAME)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = (application as ApplicationController).spencerConfig
        // A disabled module closes the screen unless the intent sets the override. A missing
        // module name is checked as an empty string.
        if (!intent.getBooleanExtra(EXTRA_OVERRIDE, false) && !config.isModuleEnabled(moduleId.orEmpty())) {
            finish()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val properties = intent.getSerializableExtra(EXTRA_PROPERTIES) as? HashMap<String, Any?> ?: hashMapOf()
        rootView = ReactRootView(this).also {
            // The screen name doubles as the component name. The properties become a Bundle, and
            // bundleOf throws for any value type it does not support.
            it.startReactApplication(instanceManager, getScreenName().orEmpty(), bundleOf(*properties.toList().toTypedArray()))
            setContentView(it)
        }
    }

    override fun onResume() {
        super.onResume()
        if (rootView != null) instanceManager.onHostResume(this, this)
    }

    override fun onPause() {
        super.onPause()
        if (rootView != null) instanceManager.onHostPause(this)
    }

    override fun onDestroy() {
        rootView?.let {
            it.unmountReactApplication()
            instanceManager.onHostDestroy(this)
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // React handles back first and calls invokeDefaultOnBackPressed when nothing in JavaScript
        // consumes it.
        if (rootView != null) instanceManager.onBackPressed() else super.onBackPressed()
    }

    override fun invokeDefaultOnBackPressed() {
        // Calls the superclass directly, so the React back handling is not entered again.
        super.onBackPressed()
    }

    object IntentFactory {
        fun create(
            activity: Context,
            componentName: String,
            moduleName: String,
            initialProperties: Map<String, Any>,
            overrideFeatureFlaggingIfDisabled: Boolean = false
        ): Intent = createIntent(
            activity, SpencerReactNativeActivity::class.java, componentName, moduleName,
            initialProperties, overrideFeatureFlaggingIfDisabled
        )
    }

    companion object {
        private const val EXTRA_MODULE_NAME = "module_name"
        private const val EXTRA_COMPONENT_NAME = "component_name"
        private const val EXTRA_PROPERTIES = "initial_properties"
        private const val EXTRA_OVERRIDE = "override_feature_flagging"

        /**
         * Copies the properties into a HashMap so they can be stored as a Serializable extra,
         * which onCreate reads back as the same type.
         */
        internal fun createIntent(
            context: Context,
            activityClass: Class<out SpencerReactNativeActivity>,
            componentName: String,
            moduleName: String,
            initialProperties: Map<String, Any?>,
            overrideFeatureFlaggingIfDisabled: Boolean
        ): Intent = Intent(context, activityClass)
            .putExtra(EXTRA_COMPONENT_NAME, componentName)
            .putExtra(EXTRA_MODULE_NAME, moduleName)
            .putExtra(EXTRA_PROPERTIES, HashMap(initialProperties))
            .putExtra(EXTRA_OVERRIDE, overrideFeatureFlaggingIfDisabled)
    }
}
