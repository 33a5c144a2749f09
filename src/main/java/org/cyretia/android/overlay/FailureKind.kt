/*
 * Sorts a failure text, together with a connectivity result, into one of three user-facing
 * categories, each carrying a string resource id. Callers get `online` from `isOnline` first and
 * pass it with the failure text to `of`. A null text yields no category at all.
 */
package org.cyretia.android.overlay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.cyretia.android.R

/**
 * Why a check failed, with the string resource describing it.
 */
enum class FailureKind(val message: Int) {
    /** The device is offline. */
    NO_INTERNET(R.string.pill_err_no_internet),
    /** The server could not be reached, or answered with a 5xx or 408. */
    SERVER(R.string.pill_err_server),
    /** Anything else. */
    OTHER(R.string.pill_err_other);

    companion object {
        // Simple names of exceptions that mean the server could not be reached.
        private val UNREACHABLE = setOf(
            "UnknownHostException",
            "ConnectException",
            "SocketTimeoutException",
            "InterruptedIOException",
            "NoRouteToHostException",
            "SocketException",
            "EOFException",
            "ConnectionShutdownException",
            "StreamResetException"
        )
        private val SERVER_HTTP = Regex("http (5\\d\\d|408)")

        /**
         * Classifies the failure.
         * @param failure   the failure text, or null (no failure)
         * @param online    Result of [isOnline]. If not online, it's reported as no internet.
         */
        fun of(failure: String?, online: Boolean): FailureKind? = when {
            // This check comes first, so having no failure never becomes NO_INTERNET, even when
            // offline; after it, being offline wins over any failure text.
            failure == null -> null
            !online -> NO_INTERNET
            // Both tests need the whole text to match: "http 503" or "http 408" gives SERVER,
            // while "http 404" or "http 503 timeout" gives OTHER. Exception names are compared
            // against the entire text.
            failure in UNREACHABLE || SERVER_HTTP.matches(failure) -> SERVER
            else -> OTHER
        }

        /**
         * True if the active network has validated internet access. Also true when this
         * can't be determined; false when there is no active network.
         */
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
            val network = cm.activeNetwork ?: return false
            // If the capabilities lookup throws or returns null, the device counts as online, so
            // classification falls through to the failure text.
            val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return true
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
