/*
 * Lists why a user was logged out, each with a snake_case string form.
 */
package com.obravia.android.spencer.core.user

enum class LogoutReason(val asString: String) {
    MissingWwwAuthHeader("missing_www_auth_header"),
    FailedTokenRefresh("failed_token_refresh"),
    UserRequest("user_request"),
    ConfigChanged("config_changed")
}
