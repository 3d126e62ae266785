/*
 * Reads getState from target's player into holder[0]. The latch is counted down in finally, so the
 * caller waiting on it wakes even if the gate check skips the read or the read throws.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetStateRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) :
        Runnable {
            override fun run() {
                try {
                    if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                    holder[0] = target.player.getState()
                } finally {
                    latch.countDown()
                }
            }
        }
