// Stand-in for the attribution SDK's web bridge (com.adjust.sdk.webbridge), written from the app's
// calls. It is not the real service: registering only writes to the log.
package com.adjust.sdk.webbridge

import android.app.Application
import android.util.Log
import android.webkit.WebView

object AdjustBridge {
    fun registerAndGetInstance(application: Application, webView: WebView): AdjustBridge {
        Log.i("Adjust", "Web bridge registered")
        return this
    }

    fun unregister() {
        Log.i("Adjust", "Web bridge unregistered")
    }
}
