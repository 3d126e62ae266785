/*
 * Runs initPlayer on target's player with url, ms, adTagUrl and userAgent, the same call
 * InitPlayerFullRunnable makes, unless the gate is closed or the activity is destroyed.
 */
package app.zalrevel.android.Engine

class InitPlayerWithUARunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String, private val ms: Long, private val adTagUrl: String, private val userAgent: String) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayer(url, ms, adTagUrl, userAgent)
        }
    }
