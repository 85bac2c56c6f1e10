/*
 * Tests the "flash-message" component by posting connect messages straight to the NativeBridge
 * JavaScript interface and reading the resulting Snackbar from the window's views. setUp finishes
 * the first page so the activity can handle bridge messages. After each post, connect idles the
 * main looper for one second, so the Snackbar and the reply to the page are both done before the
 * assertions run.
 */
package com.welvolia.malo

import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.welvolia.malo.main.activities.MaloActivity
import dev.fenlario.strada.Bridge
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 29: "flash-message" through the bridge's page interface. */
@RunWith(RobolectricTestRunner::class)
class FlashMessageTest {
    private lateinit var activity: MaloActivity

    @Before fun setUp() {
        activity = TestApp.launch().get()
        activity.finishPage()
    }

    private fun connect(data: String) {
        (shadowOf(activity.webView).getJavascriptInterface("NativeBridge") as Bridge)
            .postMessage("""{"id":"1","component":"flash-message","event":"connect","data":$data}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun snackbarText(): String? = find(activity.window.decorView)?.text?.toString()

    /** The duration the app asked for (material 1.4 shows SHORT as LONG from SDK 29, so timing can't tell). */
    private fun requestedDuration() = generateSequence(find(activity.window.decorView)!!.parent) { it.parent }
        .first { it is Snackbar.SnackbarLayout }.field("onAttachStateChangeListener")!!.field("this$0")!!.field("duration")
    /**
     * Depth-first search for the first shown view with the snackbar_text id; hidden views are
     * skipped, so a dismissed Snackbar does not count.
     */
    private fun find(view: View): TextView? = when {
        view.id == com.google.android.material.R.id.snackbar_text && view.isShown -> view as TextView
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The page must receive a window.nativeBridge.receive call whose JSON has the event "connect".
     */
    private fun assertReplied() = assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript
        .matches(Regex("""window\.nativeBridge\.receive\(\{.*"event":"connect".*\}\)""")))

    // Title shown, short unless duration says otherwise; replies "connect".
    @Test fun connectShowsSnackbarShortUnlessDurationSays() {
        connect("""{"title":"Hi"}""")
        assertEquals("Hi", snackbarText())
        assertReplied()
        assertEquals(Snackbar.LENGTH_SHORT, requestedDuration())
        // A second connect while the first Snackbar is showing must replace the visible text with
        // the new title.
        connect("""{"title":"Long","duration":"long"}""")
        assertEquals("Long", snackbarText())
        assertEquals(Snackbar.LENGTH_LONG, requestedDuration())
    }

    // Malformed data (no title): no Snackbar, error logged, reply still sent.
    @Test fun connectWithoutTitleLogsAndStillReplies() {
        connect("""{"duration":"short"}""")
        // With no title, no Snackbar text is shown anywhere in the window.
        assertNull(snackbarText())
        assertTrue(ShadowLog.getLogsForTag("MALO").any { it.type == Log.ERROR && it.msg.startsWith("Unable to show the snackbar") })
        assertReplied()
    }
}
