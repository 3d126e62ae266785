/*
 * Initializes a multiview slot with url and the caller's ms value; nothing happens once the bridge
 * gate is closed or the activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewInitSlotRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val url: String,
    private val ms: Long,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.initSlot(this.slot, this.url, this.ms)
        }
    }
}
