/*
 * Makes slot the active multiview slot, but only while the bridge gate is open and the activity is
 * alive.
 */
package app.zalrevel.android.Engine

internal class MultiviewSetActiveSlotRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.setActiveSlot(this.slot)
        }
    }
}
