// Stand-in for the Turbo navigation library (dev.fenlario.turbo), written from the app's calls.
package dev.fenlario.turbo.activities

import dev.fenlario.turbo.delegates.TurboActivityDelegate

/**
 * An activity hosting a session nav host; its delegate is how the app navigates.
 */
interface TurboActivity {
    var delegate: TurboActivityDelegate
}
