/*
 * Passes the constructor's duration to enableCustomDuration on target's player, unless outer's
 * bridge gate is closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class EnableCustomDurationRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val duration: Long) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.enableCustomDuration(duration)
        }
    }
