/*
 * Hands url, ms and adTagUrl to the three-argument initPlayer on target's player, but only when
 * outer's bridge gate is open and its activity is alive.
 */
package app.zalrevel.android.Engine

class InitPlayerWithAdTagRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String, private val ms: Long, private val adTagUrl: String) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayer(url, ms, adTagUrl)
        }
    }
