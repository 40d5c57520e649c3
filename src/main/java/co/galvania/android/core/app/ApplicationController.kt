/*
 * Application start-up: registers the logging services, loads the config, builds the feature
 * modules and starts Koin with a core module plus every module's providers. It then registers the
 * modules' routes, enables modules according to the config and calls each module's launch hook.
 * The core module's definitions read this class's lateinit fields lazily, so onCreate assigns them
 * before startKoin. ForegroundTracker then reports foreground and background changes to the
 * LifeCycleManager.
 */
package co.galvania.android.core.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.crashlogging.CrashLoggingService
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.authentication.data.storage.IKeyProvider
import co.galvania.android.authentication.data.storage.PreferencesKeyProvider
import co.galvania.android.core.analytic.SpencerCoreAnalytics
import co.galvania.android.core.analytic.SpencerModuleAnalytics
import co.galvania.android.core.api.hateoas.HateoasInliner
import co.galvania.android.core.authentication.Authenticator
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.forms.FormsProvider
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.measurements.MeasurementsKeyChain
import co.galvania.android.core.measurements.RESTEventHubManager
import co.galvania.android.core.measurements.api.MeasurementsNetworkInterface
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.module.lifecycle.LifeCycleManager
import co.galvania.android.core.push.SnsPushService
import co.galvania.android.core.storage.UserSettings
import co.galvania.android.core.workflow.WorkFlowNavigator
import co.galvania.android.extensionframework.ExtensionFrameworkModule
import co.galvania.android.myday.MyDayModule
import co.galvania.android.reactnativebridge.SpencerReactPackage
import co.galvania.android.rn.messaging.ChatModule
import co.galvania.android.timetracking.TimeTrackingModule
import co.galvania.android.totalsos.TotalSosModule

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.IPushService
import com.obravia.android.spencer.core.push.PushManager
import com.obravia.android.spencer.core.push.PushService
import com.obravia.android.spencer.core.push.api.IPushApiService
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.user.api.IUserService
import com.obravia.android.spencer.core.utils.GsonParser

import okhttp3.OkHttpClient

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app: loads the config, provides the services, builds the Koin graph and sets the modules going.
 */
class ApplicationController : Application(), ReactApplication {

    /**
     * Set in onCreate; reading any of these fields before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var spencerConfig: SpencerConfig
        private set
    lateinit var routeManager: RouteManager
        private set
    lateinit var lifeCycleManager: LifeCycleManager
        private set
    lateinit var modules: List<AbstractModule>
        private set

    /**
     * React Native host with developer support off and the main package plus the Spencer package.
     */
    private val reactHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), SpencerReactPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactHost

    override fun onCreate() {
        super.onCreate()
        // Registered first so that everything set up afterwards can use ServiceProvider to log.
        ServiceProvider.register(LoggingService::class.java, LoggingService())
        ServiceProvider.register(CrashLoggingService::class.java, CrashLoggingService())
        LifeCycleManager.ContextAware.clear()

        // The config is loaded before the modules, because each module's constructor receives it.
        spencerConfig = SpencerConfig.load(this)
        routeManager = RouteManager()
        modules = listOf(
            MyDayModule(this, spencerConfig),
            TimeTrackingModule(this, spencerConfig),
            TotalSosModule(this, spencerConfig),
            ChatModule(this, spencerConfig),
            ExtensionFrameworkModule(this, spencerConfig)
        )
        // Receives the same list, so every later foreground or background event reaches these
        // modules.
        lifeCycleManager = LifeCycleManager(modules)

        // startKoin throws when a Koin context already exists, so any earlier one is stopped
        // first.
        stopKoin()
        startKoin {
            androidContext(this@ApplicationController)
            // The core module comes first in the list, followed by every module's Koin module.
            modules(listOf(coreModule()) + modules.flatMap { it.getInjectionProviders(this@ApplicationController) }.map { it.koinModule })
        }

        // Routes of every module are registered whether the module is enabled or not.
        modules.forEach { module -> module.getInAppDestinations().forEach { routeManager.register(it) } }
        // onModuleEnabled runs only for modules the config enables, but onAppLaunch below runs for
        // all of them.
        modules.filter { spencerConfig.isModuleEnabled(it.getModuleName()) }.forEach { it.onModuleEnabled() }
        modules.forEach { it.onAppLaunch() }
        // Registered last, so foreground events fire only after the modules have launched.
        registerActivityLifecycleCallbacks(ForegroundTracker())
    }

    /**
     * Singles are built on first get, and their lambdas read spencerConfig, routeManager,
     * lifeCycleManager and modules at that moment.
     */
    private fun coreModule() = module {
        single { spencerConfig }
        single { routeManager }
        single { lifeCycleManager }
        single { LocaleManager(androidContext()) }
        single { OkHttpClient() }
        single {
            // A single Retrofit instance shared by the three API interfaces below, on the shared
            // OkHttpClient and Gson.
            Retrofit.Builder()
                .client(get())
                .baseUrl(spencerConfig.api.baseUrl + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonParser.singleton.gson))
                .build()
        }
        single { get<Retrofit>().create(IUserService::class.java) }
        single { get<Retrofit>().create(IPushApiService::class.java) }
        single { get<Retrofit>().create(MeasurementsNetworkInterface::class.java) }
        single { FormsProvider() }
        single { UserSettings(androidContext()) }
        single { HateoasInliner() }
        // Bound as IKeyProvider, so the get<IKeyProvider>() in Authenticator resolves to this
        // provider.
        single<IKeyProvider> { PreferencesKeyProvider(androidContext()) }
        // Each get() is resolved by Koin from the type of the matching UserProvider constructor
        // parameter.
        single { UserProvider(androidContext(), get(), get(), get(), get(), get(), get(), get()) }
        single { FeedService() }
        single { Authenticator(androidContext(), get()) }
        // This EventHubManager binding is what SpencerModuleAnalytics receives on the next line.
        single<EventHubManager> { RESTEventHubManager(MeasurementsKeyChain(androidContext(), get()), get(), get()) }
        single { SpencerCoreAnalytics(SpencerModuleAnalytics(androidContext(), get())) }
        // factory, so each injection gets a new builder.
        factory { SpencerUriBuilder(SpencerConfig.getRoutingScheme(androidContext())) }
        single { WorkFlowNavigator(get()) }
        single { SnsPushService(get()) }
        single<IPushService> { PushService(androidContext(), get(), get(), spencerConfig.push.applicationId, get(), get()) }
        single { PushManager(androidContext(), modules) }
    }

    /** Turns activity starts and stops into the app's foreground and background. */
    private inner class ForegroundTracker : ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop. Example: A starts (0 to 1, foreground), B
         * starts (1 to 2), A stops (2 to 1), B stops (1 to 0, background).
         */
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            // The postfix increment compares the old count, so only the first started activity
            // fires.
            if (started++ == 0) lifeCycleManager.fireForeground()
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) lifeCycleManager.fireBackground()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
