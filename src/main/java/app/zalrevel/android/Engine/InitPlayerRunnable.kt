/*
 * Calls initPlayer on target's player with url, ms and an empty third argument, guarded by outer's
 * gate and activity state.
 */
package app.zalrevel.android.Engine

class InitPlayerRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String, private val ms: Long) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayer(url, ms, "")
        }
    }
