/*
 * Destroys target's player, returning without effect if outer's bridge gate is closed or its
 * activity is destroyed.
 */
package app.zalrevel.android.Engine

class DestroyPlayerRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.destroyPlayer()
        }
    }
