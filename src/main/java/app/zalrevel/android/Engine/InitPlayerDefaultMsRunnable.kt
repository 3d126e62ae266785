/*
 * Starts target's player on url with ms set to 0 and an empty third argument, unless outer's gate
 * is closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class InitPlayerDefaultMsRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayer(url, 0, "")
        }
    }
