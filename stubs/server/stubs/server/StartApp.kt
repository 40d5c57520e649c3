// The start example (README): boots the app from its manifest under Robolectric against the stand-in server.
package stubs.server

import co.galvania.android.core.app.ApplicationController
import co.galvania.android.core.authentication.Authenticator
import com.google.gson.JsonObject
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.user.UserProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start example: boots the app against the stand-in server, lists modules and routes, then logs a user in. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer().apply { start() }
            System.setProperty("spencer.baseUrl", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    @Test
    fun start() {
        // androidx.test:core (ApplicationProvider) is not on the class path; Robolectric hands out the same app.
        val app = RuntimeEnvironment.getApplication() as ApplicationController
        println("API base URL: ${app.spencerConfig.api.baseUrl}")
        for (module in app.modules) {
            println("module ${module.getModuleName()} enabled=${app.spencerConfig.isModuleEnabled(module.getModuleName())}")
            module.generateMenuItems(SpencerUriBuilder(SpencerConfig.getRoutingScheme(app)))?.forEach {
                println("  menu item ${it.uri}")
            }
        }
        app.routeManager.routes.sorted().forEach { println("route $it") }

        val uuid = "7d4c1f0e-1111-4a2b-9c3d-000000000001"
        server.users[uuid] = JsonObject().apply {
            addProperty("spencer_uuid", uuid)
            addProperty("service_uuid", "svc-0001")
            addProperty("first_name", "Ada")
            addProperty("last_name", "Example")
        }
        val koin = KoinContextHandler.get()
        koin.get<Authenticator>().accessToken = "example-token"
        val userProvider = koin.get<UserProvider>()
        val user = userProvider.login(uuid).blockingFirst()
        println("logged in: $user")
        println("isLoggedIn=${userProvider.isLoggedIn}")
    }
}
