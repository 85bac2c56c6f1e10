// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.visit

enum class TurboVisitAction {
    /** Pushes the new destination; back returns to the current one. */
    ADVANCE,

    /** The new destination takes the current one's place. */
    REPLACE
}

data class TurboVisitOptions(val action: TurboVisitAction = TurboVisitAction.ADVANCE)
