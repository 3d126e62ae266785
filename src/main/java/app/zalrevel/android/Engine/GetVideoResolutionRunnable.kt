/*
 * Writes getVideoResolution from target's player into holder[0] under the same gate and activity
 * check. The latch is counted down in finally, so a thread awaiting it is not left blocked by this
 * runnable.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetVideoResolutionRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) : Runnable {
        override fun run() {
            try {
                if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                holder[0] = target.player.getVideoResolution()
            } finally {
                latch.countDown()
            }
        }
    }
