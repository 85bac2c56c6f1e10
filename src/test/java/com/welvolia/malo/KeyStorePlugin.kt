package com.welvolia.malo

import com.welvolia.malo.stubs.AndroidKeyStoreStandIn
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Installs the AndroidKeyStore stand-in before each test's application is created. */
class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}
