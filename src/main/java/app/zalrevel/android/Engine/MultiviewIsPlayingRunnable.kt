/*
 * Asks whether one multiview slot is playing, stores the answer in holder[0] and counts down
 * latch.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

internal class MultiviewIsPlayingRunnable(
    private val owner: WebAppInterface,
    private val holder: MutableList<Any?>,
    private val latch: CountDownLatch,
    private val webApp: WebAppInterface,
    private val slot: Int,
) : Runnable {
    override fun run() {
        try {
            if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
                holder[0] = this.webApp.multiviewManager.isPlayingSlot(this.slot)
            }
        } finally {
            // Counting down in finally releases the waiter on every path; a closed gate leaves
            // holder[0] untouched, so the caller sees its initial value.
            latch.countDown()
        }
    }
}
