/*
 * Pauses one multiview slot; nothing runs after the bridge gate closes or the activity is
 * destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewPauseRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.pauseSlot(this.slot)
        }
    }
}
