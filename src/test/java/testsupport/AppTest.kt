package testsupport

import android.os.Looper

import co.galvania.android.core.app.ApplicationController
import co.galvania.android.core.authentication.Authenticator

import com.google.gson.JsonObject
import com.obravia.android.spencer.core.user.UserProvider

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.server.StandInServer

/** Base of the tests: the app booted from the manifest against a stand-in server of its own (per test class). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer().apply { start(); trustHubCertificate() }
            System.setProperty("spencer.baseUrl", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
        }
    }

    val app: ApplicationController
        get() = RuntimeEnvironment.getApplication() as ApplicationController

    inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Seeds [uuid] on the server, sets an access token as sign-in would, and logs in through UserProvider. */
    fun logIn(uuid: String = "user-1", serviceUuid: String = "service-1"): UserProvider {
        server.users[uuid] = JsonObject().apply {
            addProperty("spencer_uuid", uuid)
            addProperty("service_uuid", serviceUuid)
            addProperty("is_active", true)
        }
        val authenticator = koin<Authenticator>()
        authenticator.accessToken = "token-$uuid"
        return koin<UserProvider>().also { it.login(uuid).blockingFirst() }
    }
}
