/*
 * Calls exit on target's multiview manager, and is skipped when outer's bridge gate is closed or
 * its activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewExitRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.multiviewManager.exit()
        }
    }
