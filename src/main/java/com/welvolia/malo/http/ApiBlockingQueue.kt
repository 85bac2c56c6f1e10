/*
 * Runs queued Runnable tasks one at a time, in the order they were added, on whichever thread
 * executes run(). add() may be called from any thread because LinkedBlockingQueue is thread-safe.
 */
package com.welvolia.malo.http

import android.os.Looper
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.main.MaloApplication
import java.util.concurrent.LinkedBlockingQueue

class ApiBlockingQueue(private val maloApplication: MaloApplication) : Runnable  {
    private var isRunning = false
    private val linkedBlockingQueue: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue()

    fun add(runnable: Runnable) {
        linkedBlockingQueue.add(runnable)
    }

    override fun run() {
        Looper.prepare()
        isRunning = true

        try {
            while (true) {
                // take() blocks until a task arrives; interrupting the thread ends the loop
                // through the catch below.
                val runnable = linkedBlockingQueue.take()
                runnable.run()
            }
        } catch (e: InterruptedException) {
            Logger.e(maloApplication, "ApiBlockingQueue interrupted: $e")
        } finally {
            isRunning = false
        }
    }
}
