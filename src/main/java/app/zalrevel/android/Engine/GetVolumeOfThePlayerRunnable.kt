/*
 * Stores the volume of target's player in holder[0]. If the gate is closed or the activity is
 * destroyed, the value is not written, but the latch is still counted down.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVolumeOfThePlayerRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.volume
            } finally {
                latch.countDown()
            }
        }
    }
