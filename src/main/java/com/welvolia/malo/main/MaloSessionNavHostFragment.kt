/*
 * Hosts the main Turbo session, whose start URL comes from the host MaloActivity and whose path
 * rules come from a bundled JSON asset and a remote JSON under that start URL. Three web fragment
 * types are registered and no activities. Once the session exists, onSessionCreated sets up its
 * WebView with the user agent, autoplay, theme, the NativeApp JavaScript interface, a hardware
 * layer, the bridges and third-party cookies. It then keeps the WebView in webView so other code
 * can read the current page, as MessagingService does.
 */
package com.welvolia.malo.main

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.adjust.sdk.webbridge.AdjustBridge
import com.welvolia.malo.core.activities.initDayNightTheme
import com.welvolia.malo.core.userAgent
import com.welvolia.malo.fragments.web.WebBottomSheetFragment
import com.welvolia.malo.fragments.web.WebFragment
import com.welvolia.malo.fragments.web.WebModalFragment
import com.welvolia.malo.main.activities.MaloActivity
import dev.fenlario.strada.Bridge
import dev.fenlario.turbo.config.TurboPathConfiguration
import dev.fenlario.turbo.session.TurboSessionNavHostFragment
import kotlin.reflect.KClass

class MaloSessionNavHostFragment : TurboSessionNavHostFragment() {
  /**
   * Set only in onSessionCreated, so reading it before the session is created throws
   * UninitializedPropertyAccessException.
   */
  lateinit var webView: WebView

  override val sessionName = "main"

  /**
   * The cast throws ClassCastException if this fragment is hosted by any activity other than
   * MaloActivity.
   */
  override val startLocation: String
    get() = (requireActivity() as MaloActivity).applicationUrl()

  override val registeredActivities: List<KClass<out AppCompatActivity>>
    get() = listOf()

  override val registeredFragments: List<KClass<out Fragment>>
    get() = listOf(
      WebFragment::class,
      WebModalFragment::class,
      WebBottomSheetFragment::class
    )

  /**
   * The remote path is appended to startLocation as it stands, so a start URL that ends in a slash
   * yields a double slash before v1.
   */
  override val pathConfigurationLocation: TurboPathConfiguration.Location
    get() = TurboPathConfiguration.Location(
      assetFilePath = "json/configuration.json",
      remoteFileUrl = "$startLocation/v1/mobile/configurations/android.json"
    )

  override fun onSessionCreated() {
    super.onSessionCreated()

    // initialize webview, theme, and javascript interfaces
    webView = session.webView
    webView.settings.userAgentString = userAgent()
    // Lets pages start audio or video without a tap first.
    webView.settings.mediaPlaybackRequiresUserGesture = false
    webView.initDayNightTheme()
    val activity = requireActivity() as MaloActivity
    // Page JavaScript reaches WebJavascriptInterface as the global object NativeApp.
    webView.addJavascriptInterface(WebJavascriptInterface(activity), "NativeApp")
    // render the webview with hardware acceleration
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // initialize bridges
    Bridge.initialize(session.webView)
    // enable third party cookies
    val cookieManager = CookieManager.getInstance()
    // Third-party cookies are enabled for this WebView only, which is why it is passed in.
    cookieManager.setAcceptThirdPartyCookies(webView, true)
    AdjustBridge.registerAndGetInstance(requireActivity().application, webView)
  }
}
