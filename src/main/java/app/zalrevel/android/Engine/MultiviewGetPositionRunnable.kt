/*
 * Reads one multiview slot's current position into holder[0], then counts down latch so the caller
 * waiting on it can continue.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

internal class MultiviewGetPositionRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val webApp: WebAppInterface,
    private val slot: Int,
) : Runnable {
    override fun run() {
        try {
            if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
                holder[0] = this.webApp.multiviewManager.getPositionSlot(this.slot)
            }
        } finally {
            // The finally block releases the waiter on every path, including a closed gate, where
            // holder[0] stays unchanged.
            latch.countDown()
        }
    }
}
