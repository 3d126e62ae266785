/*
 * Disables the text track on target's player, and is skipped entirely when outer's bridge gate is
 * closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class DisableTextTrackRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.disableTextTrack()
        }
    }
