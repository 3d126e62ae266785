/*
 * Seeks one multiview slot to ms through seekSlot; this is skipped when the bridge gate is closed
 * or the activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewSeekToRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val ms: Long,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.seekSlot(this.slot, this.ms)
        }
    }
}
