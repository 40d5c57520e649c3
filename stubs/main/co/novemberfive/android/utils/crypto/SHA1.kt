// Stand-in for the maker's crypto utility (not served): SHA-1 of a UTF-8 string as lowercase hex.
package co.novemberfive.android.utils.crypto

import java.security.MessageDigest

object SHA1 {
    fun sha1(input: String): String =
        MessageDigest.getInstance("SHA-1").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
