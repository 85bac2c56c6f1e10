// Stand-in for the web bridge library (dev.fenlario.strada), written from the app's calls.
package dev.fenlario.strada

/** Converts message data for the bridge; the app only chooses which one is configured. */
interface StradaJsonConverter

class KotlinXJsonConverter : StradaJsonConverter

class StradaConfig {
    var jsonConverter: StradaJsonConverter? = null
}

object Strada {
    val config = StradaConfig()

    /** Tells the page which components the app handles, e.g. "bridge-components: [flash-message]". */
    fun userAgentSubstring(factories: List<BridgeComponentFactory<*, *>>): String =
        "bridge-components: [${factories.joinToString(" ") { it.name }}]"
}
