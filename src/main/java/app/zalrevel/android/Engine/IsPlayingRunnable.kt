/*
 * Records the isPlaying result from target's player in holder[0] and counts the latch down in
 * finally, so a waiting caller resumes even when the gate check returns before reading.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class IsPlayingRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.isPlaying()
            } finally {
                latch.countDown()
            }
        }
    }
