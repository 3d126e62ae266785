/*
 * Reads one multiview slot's duration into holder[0], then counts down latch so the caller waiting
 * on it can continue.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

internal class MultiviewGetDurationRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val webApp: WebAppInterface,
    private val slot: Int,
) : Runnable {
    override fun run() {
        try {
            if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
                // holder must already have at least one element; if the guard fails, holder[0]
                // keeps whatever value the caller put there.
                holder[0] = this.webApp.multiviewManager.getDurationSlot(this.slot)
            }
        } finally {
            latch.countDown()
        }
    }
}
