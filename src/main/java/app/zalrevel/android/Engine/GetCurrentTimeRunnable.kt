/*
 * Copies currentTime from target's player into holder[0], which must already hold an element. The
 * latch is counted down in finally, so a waiting caller is released even when the gate check
 * returns early.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetCurrentTimeRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.currentTime
            } finally {
                latch.countDown()
            }
        }
    }
