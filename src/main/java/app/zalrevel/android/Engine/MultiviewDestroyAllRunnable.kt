/*
 * Asks target's multiview manager to destroy all, returning early when outer's bridge gate is
 * closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewDestroyAllRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.multiviewManager.destroyAll()
        }
    }
