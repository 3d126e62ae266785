/*
 * Initializes a multiview slot with url and 0L as the ms argument, but only while the bridge gate
 * is open and the activity is alive.
 */
package app.zalrevel.android.Engine

internal class MultiviewInitSlotDefaultMsRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val url: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.initSlot(this.slot, this.url, 0L)
        }
    }
}
