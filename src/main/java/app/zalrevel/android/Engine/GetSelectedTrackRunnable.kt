package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetSelectedTrackRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface, private val type: String) :
        Runnable {
            override fun run() {
                try {
                    if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                    // type is read as the player's track type. An empty holder would make this write
                    // throw.
                    holder[0] = target.player.getSelectedTrack(target.player.getTypeByString(type))
                } finally {
                    // Counting down in finally keeps a waiting caller from blocking after a
                    // failure.
                    latch.countDown()
                }
            }
        }
