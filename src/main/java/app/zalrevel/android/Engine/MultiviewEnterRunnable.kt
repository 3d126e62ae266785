/*
 * Calls enter on target's multiview manager only while outer's bridge gate is open and its
 * activity is alive.
 */
package app.zalrevel.android.Engine

class MultiviewEnterRunnable(private val outer: WebAppInterface, private val target: WebAppInterface) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.multiviewManager.enter()
        }
    }
