/*
 * Puts the duration of target's player in holder[0] when outer's gate is open and its activity is
 * alive. Otherwise holder keeps its previous value, and the latch is counted down either way.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVideoDurationRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.duration
            } finally {
                latch.countDown()
            }
        }
    }
