/*
 * Fetches the multiview capability JSON into holder[0] and then counts down latch, so a caller
 * blocked on that latch can read the result.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

internal class MultiviewGetCapabilityRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val webApp: WebAppInterface,
) : Runnable {
    override fun run() {
        try {
            if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
                holder[0] = this.webApp.multiviewManager.getCapabilityJson()
            }
        } finally {
            // This is in finally, so the waiter is released even when the gate is closed or the
            // call throws.
            latch.countDown()
        }
    }
}
