package co.galvania.android.core.authentication.redirecthandlers

import android.content.Context
import android.content.Intent
import android.os.Bundle

import co.galvania.android.core.app.CoreActivity

import kotlinx.coroutines.launch

/**
 * This activity handles the external logout result from the auth provider.
 * It passes the response to the onResponse closure of the companion and closes itself.
 */
class LogoutResponseHandler : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onResponse suspends, so it runs inside a coroutine, and finish() is reached only after
        // it returns.
        launch {
            onResponse(true)
            finish()
        }
    }

    override val moduleId = "module_common"

    override fun getScreenName(): String? = null

    companion object {
        /**
         * The default does nothing, so a logout result that arrives before a caller assigns this
         * is ignored.
         */
        var onResponse: suspend (successful: Boolean) -> Unit = { }

        @JvmStatic
        fun create(context: Context): Intent {
            return Intent(context, LogoutResponseHandler::class.java)
        }
    }
}
