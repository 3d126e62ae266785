/*
 * Sets one multiview slot's volume when run, doing nothing once the owner's bridge gate is closed
 * or its activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewSetVolumeRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val volume: Float,
) : Runnable {
    override fun run() {
        // Checked when the task runs, not when it is built, so a task still queued after teardown
        // does nothing.
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.setVolumeSlot(this.slot, this.volume)
        }
    }
}
