/*
 * Turns off the custom duration on target's player, doing nothing when outer's bridge gate is
 * closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class DisableCustomDurationRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.disableCustomDuration()
        }
    }
