/*
 * Wraps three AWS SNS calls for this device's push endpoint in Observables: creating a platform
 * endpoint for a token, reading an endpoint's attributes, and rewriting the saved endpoint's
 * token, user data and enabled flag. Each call runs inside fromCallable, so it executes on
 * whichever scheduler subscribes, and any SDK exception becomes onError.
 */
package co.galvania.android.core.push

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest
import com.amazonaws.services.sns.model.GetEndpointAttributesResult
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.push.IPushService
import io.reactivex.Observable
import org.koin.core.KoinComponent
import org.koin.core.get

/** AWS SNS calls for this device's platform endpoint. */
class SnsPushService(private val spencerConfig: SpencerConfig) : KoinComponent {
    /**
     * Built lazily on the first call from the push config's keys and endpoint; every later call
     * reuses this client.
     */
    private val client by lazy {
        AmazonSNSClient(BasicAWSCredentials(spencerConfig.push.snsAccessKey, spencerConfig.push.snsSecretKey))
            .apply { setEndpoint(spencerConfig.push.snsEndpoint) }
    }

    fun createPlatformEndpoint(userUuid: String, token: String): Observable<CreatePlatformEndpointResult> =
        Observable.fromCallable {
            // The user's uuid is stored as the endpoint's custom user data, next to the device
            // token.
            client.createPlatformEndpoint(CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(spencerConfig.push.platformApplicationArn)
                .withToken(token)
                .withCustomUserData(userUuid))
        }

    fun getEndpointAttributes(arn: String): Observable<GetEndpointAttributesResult> =
        Observable.fromCallable { client.getEndpointAttributes(GetEndpointAttributesRequest().withEndpointArn(arn)) }

    /** Emits the saved ARN once SNS has the new token; errors when no ARN is saved. */
    fun updateEndpointAttributes(userUuid: String, token: String): Observable<String> = Observable.fromCallable {
        // The ARN is read from IPushService at subscription time, not when the Observable is
        // built. A missing ARN becomes onError.
        val arn = get<IPushService>().savedEndpointARN() ?: throw IllegalStateException("No saved endpoint ARN")
        // Also sets Enabled to true, so a disabled endpoint is turned back on.
        client.setEndpointAttributes(SetEndpointAttributesRequest().withEndpointArn(arn)
            .withAttributes(mapOf("Token" to token, "CustomUserData" to userUuid, "Enabled" to "true")))
        arn
    }
}
