/*
 * Launches MaloActivity from its launcher intent with no test backend and prints what it first
 * shows. It then checks that the first destination is a WebFragment loading BuildConfig.BASE_URL,
 * that the NativeApp interface is registered on its WebView, and that the user agent has the
 * expected form.
 */
package com.welvolia.malo

import com.welvolia.malo.fragments.web.WebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MaloActivity from the launcher, printing what it shows (README: the start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val activity = TestApp.launch().get()
        val destination = activity.delegate.currentNavDestination!!
        val url = shadowOf(activity.webView).lastLoadedUrl
        val userAgent = activity.webView.settings.userAgentString
        println("Destination: ${destination.fragment.javaClass.simpleName}\nURL: $url\nUser agent: $userAgent")

        assertTrue(destination is WebFragment)
        assertEquals(BuildConfig.BASE_URL, url)
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("NativeApp"))
        // The pattern requires the app version, an "android" part with any content, and the single
        // bridge component flash-message, with its brackets escaped.
        assertTrue(userAgent.matches(Regex("malo/3\\.11\\.1-316 \\(android .+; Turbo Native; bridge-components: \\[flash-message]\\)")))
    }
}
