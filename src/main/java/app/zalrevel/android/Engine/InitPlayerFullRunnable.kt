/*
 * Calls the four-argument initPlayer on target's player with url, ms, adTagUrl and userAgent,
 * doing nothing if outer's bridge gate is closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class InitPlayerFullRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String, private val ms: Long, private val adTagUrl: String, private val userAgent: String) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayer(url, ms, adTagUrl, userAgent)
        }
    }
