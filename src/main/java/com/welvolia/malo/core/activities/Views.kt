package com.welvolia.malo.core.activities

import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.welvolia.malo.R

// ------------------------------------------------------------------------------------------------
// Web view
// ------------------------------------------------------------------------------------------------

/**
 * The page follows the app's day/night setting: darkened on API 33+ while the theme is dark, forced
 * dark from the current night flag below.
 */
fun WebView.initDayNightTheme() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        settings.isAlgorithmicDarkeningAllowed = true
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        @Suppress("DEPRECATION")
        settings.forceDark = if (night) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

// ------------------------------------------------------------------------------------------------
// Toolbar
// ------------------------------------------------------------------------------------------------

fun displayBackButtonAsCloseIcon(toolbar: Toolbar) {
    toolbar.setNavigationIcon(R.drawable.ic_close)
}
