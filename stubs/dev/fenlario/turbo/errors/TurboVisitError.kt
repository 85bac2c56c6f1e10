// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.errors

/**
 * Why a visit failed; handed to the destination's onVisitErrorReceived.
 */
sealed class TurboVisitError

/** The server answered the page with an error status. */
data class HttpError(val statusCode: Int) : TurboVisitError() {
    companion object {
        fun from(statusCode: Int): HttpError = HttpError(statusCode)
    }
}

/** The page could not be loaded at all (no network, DNS, TLS...). */
data class WebError(val errorCode: Int, val description: String?) : TurboVisitError()
