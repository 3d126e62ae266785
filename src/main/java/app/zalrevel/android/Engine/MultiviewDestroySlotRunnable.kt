/*
 * Destroys the given slot in target's multiview manager, unless outer's bridge gate is closed or
 * its activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewDestroySlotRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val slot: Int) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.multiviewManager.destroySlot(slot)
        }
    }
