package com.welvolia.malo.main

import android.content.Intent
import android.net.Uri
import com.welvolia.malo.core.AUTHORIZED_URLS
import dev.fenlario.turbo.nav.TurboNavDestination

interface MaloNavDestination : TurboNavDestination {

    /**
     * Only URLs matching AUTHORIZED_URLS open in the app; any other is handed to the system.
     */
    override fun shouldNavigateTo(newLocation: String): Boolean {
        if (AUTHORIZED_URLS.any { Regex(it).matches(newLocation) }) return true

        fragment.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newLocation)))
        return false
    }
}
