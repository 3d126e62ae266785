/*
 * Stores the getTracks result from target's player in holder[0], which must already hold an
 * element. The finally block counts the latch down whether or not the gate allowed the read.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetTracksRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.getTracks()
            } finally {
                latch.countDown()
            }
        }
    }
