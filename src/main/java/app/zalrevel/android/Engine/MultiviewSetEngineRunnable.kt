/*
 * Hands the engine name string to setMultiviewEngine, but only while the bridge gate is open and
 * the activity is not destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewSetEngineRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val engine: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.setMultiviewEngine(this.engine)
        }
    }
}
