/*
 * Queues measurement events in a persisted batch and periodically posts them to an event hub whose
 * address and token come from a token endpoint. sendEvent serializes an event, appends it to
 * eventsBatch, writes the batch through the key chain and, in the foreground, starts a timer that
 * calls sendBatchAsync every INTERVAL_MS. Each send gets a token from getMeasurementsTokenAsync
 * and a Retrofit client from eventHubApi, then snapshots and empties the batch, and puts the
 * events back if the post fails. Lifecycle callbacks stop the timer on background with one final
 * flush, and drop token and client state on logout.
 */
package co.galvania.android.core.measurements

import android.content.Context
import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.coreabstractions.StateAwareInstance
import co.galvania.android.core.featureflags.SPFeatureFlagProvider
import co.galvania.android.core.featureflags.config.FeatureFlag
import co.galvania.android.core.measurements.api.EventHubNetworkInterface
import co.galvania.android.core.measurements.api.MeasurementsNetworkInterface
import co.galvania.android.core.measurements.model.EventHubData
import co.galvania.android.core.measurements.model.MeasurementsEvent
import co.galvania.android.core.measurements.model.MeasurementsTokenModel
import co.galvania.android.core.module.lifecycle.LifeCycleManager
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.utils.GsonParser
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.inject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Timer
import java.util.TimerTask

/**
 * Registers itself as a lifecycle listener on construction. The timer, token, client and batch
 * fields are read and written from caller threads, the timer thread and GlobalScope coroutines.
 */
class RESTEventHubManager(
    private val measurementsKeyChain: MeasurementsKeyChain,
    private val httpClient: OkHttpClient,
    private val networkInterface: MeasurementsNetworkInterface
) : StateAwareInstance(), EventHubManager, KoinComponent {

    companion object {
        val PUBLISHER_ID = "android"
        /**
         * Period between batch sends in milliseconds; the first send runs as soon as the timer
         * starts.
         */
        val INTERVAL_MS = 5000L
    }

    private val userProvider: UserProvider by inject()
    private val spencerConfig: SpencerConfig by inject()
    private val localeManager: LocaleManager by inject()
    private var timer: Timer? = null
    private var tokenModel: MeasurementsTokenModel? = null
    private var eventHubClient: EventHubNetworkInterface? = null
    /**
     * Set to true while a token request is in flight and reset once it ends, so a concurrent
     * caller skips the fetch and gets the current tokenModel.
     */
    private var didFailTokenCall = false
    /**
     * Starts from the batch the key chain persisted, so events stored earlier are picked up and
     * sent again.
     */
    private val eventsBatch = measurementsKeyChain.getBatch() ?: arrayListOf()
    private var isForeground: Boolean

    init {
        isForeground = true
        LifeCycleManager.ContextAware.registerListener(this)
    }

    private fun startTimer() {
        runCatching {
            if (!SPFeatureFlagProvider.isFeatureEnabled(FeatureFlag.MEASUREMENTS)) return

            // Cancels any earlier timer so only one schedule runs. Each tick blocks the timer
            // thread in runBlocking until its send finishes; because the rate is fixed, ticks
            // delayed by a slow send run back to back afterwards.
            timer?.cancel()
            val newTimer = Timer()
            newTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runBlocking { sendBatchAsync().await() }
                }
            }, 0, INTERVAL_MS)
            timer = newTimer
        }.onFailure {
            ServiceProvider[LoggingService::class.java].log(this, it)
            timer = null
        }
    }

    override fun onLogout() {
        super.onLogout()
        clear()
    }

    override fun onBackground() {
        super.onBackground()

        isForeground = false

        // The field is nulled before cancelling. onForeground does not restart the timer, so it
        // starts again only when sendEvent is next called in the foreground.
        timer?.let { timer = null; it.cancel() }

        // Flush the pending batch once the timer has been stopped
        GlobalScope.async { sendBatchAsync().await() }
    }

    override fun onForeground() {
        super.onForeground()
        isForeground = true
    }

    private fun clear() {
        // Resets token and client state but leaves eventsBatch, so queued events stay persisted.
        timer?.let { timer = null; it.cancel() }

        measurementsKeyChain.removeToken()
        tokenModel = null
        eventHubClient = null
        didFailTokenCall = false
    }

    private suspend fun eventHubApi(): EventHubNetworkInterface? {
        if (!SPFeatureFlagProvider.isFeatureEnabled(FeatureFlag.MEASUREMENTS)) return null

        // The client is built once from the first token's namespace and eventHubName and reused
        // until clear; a later token refresh changes only the token passed with each post.
        eventHubClient?.let { return it }

        val tokenModel = getMeasurementsTokenAsync().await() ?: return null

        eventHubClient = Retrofit.Builder()
            .client(httpClient)
            .baseUrl("https://${tokenModel.namespace}/${tokenModel.eventHubName}/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EventHubNetworkInterface::class.java)

        return eventHubClient
    }

    /**
     * The token counts as valid only while the remaining time exceeds 80% of expiresIn, both in
     * ms. For example, with expiresIn = 3600 more than 2880 seconds must remain.
     */
    private fun isTokenValid(): Boolean = tokenModel?.let {
        (it.expiresAt * 1000 - System.currentTimeMillis()) > (it.expiresIn * 800)
    } ?: false

    private fun getMeasurementsTokenAsync() = GlobalScope.async {
        val token = tokenModel?.takeIf { isTokenValid() }?.token

        // Fetches only when no valid, non-blank token is cached and no fetch is running.
        // onErrorComplete turns a failed request into a null result that leaves tokenModel
        // unchanged, and the method returns tokenModel as it stands after the attempt.
        if (token.isNullOrBlank() && !didFailTokenCall) {
            networkInterface
                .getMeasurementsToken()
                .doOnSubscribe { didFailTokenCall = true }
                .toMaybe()
                .onErrorComplete()
                .blockingGet()
                ?.let {
                    tokenModel = it
                    measurementsKeyChain.writeToken(it)
                }
            didFailTokenCall = false
        }

        return@async tokenModel
    }

    private fun sendBatchAsync() = GlobalScope.async {
        runCatching {
            if (!SPFeatureFlagProvider.isFeatureEnabled(FeatureFlag.MEASUREMENTS)) return@async null
            if (!userProvider.isLoggedIn) return@async null
            var result: Response<Void>? = null
            // An empty batch makes no token or network call.
            if (eventsBatch.size < 1) return@async result

            val tokenModel = getMeasurementsTokenAsync().await()

            val eventHubApi = async { eventHubApi() }.await()

            if (eventHubApi == null || tokenModel == null) return@async result

            // Snapshot, empty and persist before posting, so events added during the post stay
            // queued and are not sent twice. Example: with 3 events queued and a 500 response,
            // requeue appends those 3 after anything added meanwhile.
            val eventsToSend = eventsBatch.toList()
            eventsBatch.clear()
            measurementsKeyChain.writeBatch(eventsBatch)

            ServiceProvider[LoggingService::class.java].log(this, "Sending batch of ${eventsToSend.size} events to ${tokenModel.namespace}/${tokenModel.eventHubName}")

            eventHubApi
                .postEventHubMessages(eventsToSend, tokenModel.token)
                .map { response ->
                    result = response
                    if (!response.isSuccessful) {
                        requeue(eventsToSend)
                    }
                    return@map response
                }
                .onErrorResumeNext(Function<Throwable, Observable<Response<Void>>> {
                    // A failed post, e.g. while offline, puts the sent events back as well.
                    requeue(eventsToSend)
                    Observable.empty()
                })
                .blockingSubscribe({ }, { }, { })

            return@async result
        }.onFailure {
            ServiceProvider[LoggingService::class.java].log(this, it)
            // Any exception drops the token and client, so the next send fetches both afresh.
            clear()
        }

        // Reached only after a failure, because every path inside runCatching returns from the
        // async block.
        null
    }

    private fun requeue(events: List<EventHubData>) {
        eventsBatch.addAll(events)
        measurementsKeyChain.writeBatch(eventsBatch)
    }

    override fun sendEvent(context: Context, entity: String, eventName: String, data: Map<String, Any>?) {
        runCatching {
            val uuid = userProvider.user.service_uuid

            // The uuid is read before the flag check, so a failing user lookup ends in clear even
            // with measurements disabled.
            if (!SPFeatureFlagProvider.isFeatureEnabled(FeatureFlag.MEASUREMENTS)) return
            if (uuid.isNullOrBlank()) return
            val companyId = spencerConfig.app.company.id ?: return

            val eventString = GsonParser.singleton.GsonDataToString(
                MeasurementsEvent(
                    serviceUuid = uuid,
                    publisherId = PUBLISHER_ID,
                    publisherVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                    customer = companyId,
                    entity = entity,
                    eventName = eventName,
                    language = localeManager.fetchPreferredLocale().language,
                    data = data,
                    eventDateTime = DateTime.now()
                )
            )

            // A null serialization adds nothing, yet the batch is still written.
            eventString?.let { eventsBatch.add(EventHubData(it)) }
            measurementsKeyChain.writeBatch(eventsBatch)

            // Starts the timer lazily on the first event sent while the app is in the foreground.
            if (isForeground && timer == null) startTimer()
        }.onFailure {
            ServiceProvider[LoggingService::class.java].log(this, it)
            clear()
        }
    }
}
