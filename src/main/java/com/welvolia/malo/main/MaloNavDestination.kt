package com.welvolia.malo.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.welvolia.malo.core.AUTHORIZED_URLS
import com.welvolia.malo.core.utils.Logger
import dev.fenlario.turbo.nav.TurboNavDestination

interface MaloNavDestination : TurboNavDestination {

    /**
     * Only URLs matching AUTHORIZED_URLS open in the app; any other is handed to the system.
     */
    override fun shouldNavigateTo(newLocation: String): Boolean {
        if (AUTHORIZED_URLS.any { Regex(it).matches(newLocation) }) return true

        try {
            fragment.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newLocation)))
        } catch (e: ActivityNotFoundException) {
            Logger.e(fragment.context, "No activity to open $newLocation: $e")
        }
        return false
    }
}
