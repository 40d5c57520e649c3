/*
 * Base activity for app screens that wires shared services into each subclass. onCreate starts a
 * coroutine Job and builds two event-bus listener objects, one for session expiry and one for
 * snack bar messages. onResume registers both listeners and onPause unregisters them, so bus
 * events are handled only while the screen is in the foreground. onStart may log a screen view,
 * and touch gestures may send interaction events, both keyed on the module analytics name read
 * from the launching intent. onDestroy disposes Rx subscriptions and cancels the Job. The
 * remaining methods are shared helpers for loading views, error views, navigation and results.
 */
package co.galvania.android.core.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.novemberfive.android.utils.uri.UriBuilder
import co.galvania.android.core.analytic.SpencerCoreAnalytics
import co.galvania.android.core.analytic.SpencerModuleAnalytics
import co.galvania.android.core.analytics.AnalyticsUtils
import co.galvania.android.core.components.dialog.BlockingDialog
import co.galvania.android.core.components.skeleton.SkeletonViewGroup
import co.galvania.android.core.coreabstractions.ConfigAware
import co.galvania.android.core.error.view.ErrorResolver
import co.galvania.android.core.error.view.ErrorView
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.module.lifecycle.LifeCycleManager
import co.galvania.android.core.rx.safeDispose
import co.galvania.android.core.utils.safeUnregister
import co.galvania.android.core.view.LoadingView
import co.galvania.android.core.workflow.WorkFlowGroup
import co.galvania.android.core.workflow.WorkFlowNavigator

import com.obravia.android.spencer.core.bus.GlobalBus
import com.obravia.android.spencer.core.bus.events.SessionExpiredEvent
import com.obravia.android.spencer.core.bus.events.SnackBarEvent
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.navigation.route.RouteOptions
import com.obravia.android.spencer.core.utils.SnackBarUtil
import com.squareup.otto.Subscribe
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable

import java.util.Locale
import java.util.Stack
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.asCoroutineDispatcher

import org.koin.android.ext.android.inject

/**
 * Subclasses must supply moduleId, which is sent with touch interaction events, and getScreenName,
 * which is passed to error views.
 */
abstract class CoreActivity : AppCompatActivity(), CoroutineScope, ConfigAware {

    /**
     * Holds a single callback, so a second startActivityForResult call replaces the first, and it
     * is not cleared after a result is delivered.
     */
    var activityResultCallback: ActivityResultCallback? = null

    val coreAnalytics: SpencerCoreAnalytics by inject()

    private val navigationStack = Stack<Class<CoreActivity>>()

    private val localeManager: LocaleManager by inject()
    private val eventHubManager: EventHubManager by inject()

    /**
     * Assigned in onCreate, so reading coroutineContext before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var job: Job
    /**
     * Each read pairs the same Job with a main-looper dispatcher, so every coroutine launched from
     * this scope runs on the UI thread and is cancelled together in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Handler(Looper.getMainLooper()).asCoroutineDispatcher()

    /**
     * Defaults to overview tracking with an empty card type, and trackScreen picks the analytics
     * call from the subtype of this value.
     */
    open val analyticsTrackerType: AnalyticsTrackerType = OverviewTracker("")
    protected val compositeDisposable = CompositeDisposable()

    private var mSessionExpiredListener: Any? = null
    private var snackBarEventListener: Any? = null

    private var customOnBackPressed: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // On a first launch super receives an empty bundle instead of null.
        super.onCreate(savedInstanceState ?: Bundle.EMPTY)
        // Window features must be requested before content is set, so subclasses should call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        requestWindowFeature(Window.FEATURE_PROGRESS)

        // The Job is created before init so coroutines can be launched as soon as onCreate
        // returns.
        job = Job()
        navigationStack.push(javaClass)
        init()
    }

    private fun init() {
        LifeCycleManager.ContextAware.registerListener(this)

        mSessionExpiredListener = object : Any() {
            @Subscribe
            fun onReceiveLoginEvent(event: SessionExpiredEvent) {
                handleTokensExpired()
            }
        }

        snackBarEventListener = object : Any() {
            @Subscribe
            fun receivedSnackBarEvent(event: SnackBarEvent) {
                SnackBarUtil.showSnackBar(this@CoreActivity, event.message, event.style, event.duration)
                // Subclass hook that runs after the snack bar has already been shown.
                onReceivedSnackBarEvent(event)
            }
        }
    }

    open fun onReceivedSnackBarEvent(event: SnackBarEvent) {}

    override fun onConfigChanged() {
    }

    /**
     * Sets an action that is performed when the back button is pressed,
     * instead of the default back behaviour.
     */
    fun setOnBackPressed(action: () -> Unit) {
        this.customOnBackPressed = action
    }

    override fun onBackPressed() {
        // When a custom action is set it fully replaces the default back behaviour; otherwise
        // super runs and the invoke below does nothing.
        if (customOnBackPressed == null) {
            super.onBackPressed()
        }
        customOnBackPressed?.invoke()
    }

    override fun onResume() {
        super.onResume()
        GlobalBus.getInstance().register(mSessionExpiredListener!!)
        GlobalBus.getInstance().register(snackBarEventListener!!)
    }

    override fun onPause() {
        super.onPause()
        GlobalBus.getInstance().safeUnregister(mSessionExpiredListener!!)
        GlobalBus.getInstance().safeUnregister(snackBarEventListener!!)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on each return to the foreground, so a screen view is tracked every time,
        // not just once.
        if (useDefaultTracker)
            trackScreen()
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the superclass teardown, and the coroutine Job is
        // cancelled last.
        compositeDisposable.safeDispose()
        super.onDestroy()
        job.cancel(CancellationException("Activity Destroyed"))
    }

    val rootview: View
        get() {
            // If the content frame's first child is a CoordinatorLayout, that child is returned;
            // otherwise the content frame itself is returned.
            val view = findViewById<View>(android.R.id.content)
            if (view is ViewGroup) {
                if (view.childCount > 0 && view.getChildAt(0) is CoordinatorLayout)
                    return view.getChildAt(0)
            }
            return view
        }

    fun showLoadingView(view: LoadingView, showLoading: Boolean) {
        view.visibility = if (showLoading) View.VISIBLE else View.GONE
    }

    fun showLoadingView(skeletonViewGroup: SkeletonViewGroup, showLoading: Boolean) {
        skeletonViewGroup.showLoading(showLoading)
        skeletonViewGroup.visibility = if (showLoading) View.VISIBLE else View.GONE
    }

    private fun handleTokensExpired() {
        val routeManager = (application as ApplicationController).routeManager
        // The cast throws ClassCastException if the application is not an ApplicationController.
        // The route is the configured scheme with the session-expired onboarding path.
        routeManager.navigate(this, createUriBuilder(SpencerConfig.getRoutingScheme(this), "core/onboarding/session_expired").build())
    }

    private fun handleVersionOutdated() {
        val routeManager = (application as ApplicationController).routeManager
        ServiceProvider.get(LoggingService::class.java).log(this, "Routing to version")
        routeManager.navigate(this, createUriBuilder(SpencerConfig.getRoutingScheme(this), "core/version/outdated").build())
    }

    open fun popBackToActivityOrRoot(activity: Class<out Activity>, extras: Bundle? = null) {
        val intent = Intent(this, activity)
        // If the target activity is already in the task, the activities above it are finished and
        // it receives onNewIntent instead of being recreated; otherwise a new instance is started.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (extras != null) intent.putExtras(extras)
        startActivity(intent)
    }

    fun showError(e: Throwable, clickListener: View.OnClickListener?) {
        SnackBarUtil.showSnackBar(this, e, clickListener, null)
    }

    fun showError(errorView: ErrorView, e: Throwable, retryListener: View.OnClickListener? = null, @StringRes retryTextResourceId: Int? = null) {
        // Maps the throwable to a title, body and image; the retry label is looked up only when a
        // resource id is given.
        val error = ErrorResolver.resolveError(this, e)
        showErrorView(errorView, error, retryTextResourceId?.let { getString(it) }, retryListener)
    }

    fun showErrorView(errorView: ErrorView?, error: ErrorResolver.Error, errorButtonTitle: String?, errorButtonListener: View.OnClickListener?) {
        // A null errorView makes this call do nothing.
        errorView?.showError(
                error.title,
                error.body,
                errorButtonTitle,
                errorButtonListener,
                resources.getDrawable(error.img), error.exception,
                getScreenName()
        )
    }

    fun showLoadingOverlay(loadingText: String?): BlockingDialog {
        // Reuses any dialog already registered under the tag, so repeated calls do not stack
        // overlays; in that case the new loadingText is ignored.
        val instance = supportFragmentManager.findFragmentByTag("loadingOverlay") as? BlockingDialog
                ?: BlockingDialog.createInstance(loadingText)

        instance.run {
            if (!isVisible && !isAdded) {
                show(supportFragmentManager, "loadingOverlay")
                // Commits the show right away so a call made immediately afterwards finds the
                // dialog by its tag.
                supportFragmentManager.executePendingTransactions()
            } else {
                showLoading()
            }
        }
        return instance
    }

    /**
     * Shows a snack bar message of confirmation type on the given activity
     */
    fun showConfirmation(act: CoreActivity, message: String) {
        SnackBarUtil.showSnackBar(
                act,
                message,
                SnackBarUtil.Style.CONFIRMATION,
                0
        )
    }

    fun createUriBuilder(scheme: String, path: String): UriBuilder {
        return SpencerUriBuilder(scheme)
                .setPath(path)
    }

    fun finishForWorkFlow(workFlowNavigator: WorkFlowNavigator, workFlowGroup: WorkFlowGroup, routeOptions: RouteOptions) {
        workFlowNavigator.navigateToNextFlow(this, workFlowGroup, routeOptions)
        finish()
    }

    fun startActivityForResult(intent: Intent, requestCode: Int, callback: ActivityResultCallback) {
        // The callback is stored before launching, so it is in place when onActivityResult fires.
        activityResultCallback = callback
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the fragment manager has saved its state the callback is skipped, and that result
        // is not delivered.
        if (!supportFragmentManager.isStateSaved) {
            activityResultCallback?.result(requestCode, resultCode, data)
        }
    }

    fun rxPermissions(): RxPermissions {
        return RxPermissions(this)
    }

    private fun trackScreen() {
        // Copied to a local because the open property cannot be smart-cast in the branches below.
        val type = analyticsTrackerType
        if (type is OverviewTracker) {
            // The entry point name is uppercased and looked up by name in the module enum, for
            // example "overview" becomes OVERVIEW; a name with no matching constant throws
            // IllegalArgumentException.
            coreAnalytics.spencerModuleAnalytics.trackScreenOverview(
                    moduleAnalyticsName,
                    SpencerModuleAnalytics.ScreenOverviewEntryPoint.valueOf(entryPoint.value.toUpperCase(Locale.ROOT)),
                    type.cardType,
                    AnalyticsUtils.createAccessTime())

        } else if (type is DetailTracker) {
            coreAnalytics.spencerModuleAnalytics.trackScreenDetail(
                    moduleAnalyticsName,
                    SpencerModuleAnalytics.ScreenDetailEntryPoint.valueOf(entryPoint.value.toUpperCase(Locale.ROOT)),
                    type.itemId,
                    type.itemName,
                    type.cardType,
                    AnalyticsUtils.createAccessTime())

        } else if (type is ActionTracker) {
            coreAnalytics.spencerModuleAnalytics.trackScreenAction(
                    moduleAnalyticsName,
                    SpencerModuleAnalytics.ScreenActionEntryPoint.valueOf(entryPoint.value.toUpperCase(Locale.ROOT)),
                    type.actionName,
                    type.cardType,
                    AnalyticsUtils.createAccessTime())
        }
    }

    @SuppressLint("CheckResult")
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Interaction events are sent only on screens with a module analytics name and a non-null
        // moduleId, when a finger lifts or the gesture is cancelled; the touch is always passed on
        // to super.
        if (moduleAnalyticsName.isNotEmpty()) {
            when (ev?.action) {
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    moduleId?.let {
                        eventHubManager.sendEvent(this, "module", "interaction", mapOf("moduleId" to it))
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Empty when the intent has no extra, which turns off default screen tracking and touch
     * interaction events.
     */
    open val moduleAnalyticsName: String by lazy { intent?.getStringExtra("module_analytics_name") ?: "" }

    /**
     * Falls back to "overview" when the extra is missing; an unknown value throws on first access.
     */
    open val entryPoint: GenericAnalyticsEntryPoint by lazy { GenericAnalyticsEntryPoint.valueOf((intent?.getStringExtra("details") ?: "overview").toUpperCase(Locale.ROOT)) }

    open val useDefaultTracker: Boolean by lazy { moduleAnalyticsName.isNotEmpty() }

    fun getLocaleString(res: Int): String {
        return localeManager.let {
            val preferredLocale = it.fetchPreferredLocale()
            // Locales are compared by language tag, for example "nl-BE" against "fr-BE", and the
            // preferred one is forced only when they differ, so the string always comes from the
            // preferred locale's resources.
            if (it.currentLocale(applicationContext).toLanguageTag() != preferredLocale.toLanguageTag())
                it.forceLocale(applicationContext, preferredLocale)
            applicationContext.getString(res)
        }
    }

    abstract val moduleId: String?
    abstract fun getScreenName(): String?
}
