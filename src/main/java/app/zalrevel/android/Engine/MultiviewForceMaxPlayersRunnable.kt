/*
 * Passes count to setForcedMaxPlayers on target's multiview manager, returning without effect if
 * outer's bridge gate is closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewForceMaxPlayersRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val count: Int) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.multiviewManager.setForcedMaxPlayers(count)
        }
    }
