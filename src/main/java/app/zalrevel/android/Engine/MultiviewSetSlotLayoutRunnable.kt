/*
 * Forwards slot, w, h, x, y, webWidth and webHeight unchanged, in that order, to the multiview
 * manager's setSlotLayout. The call is made only when the bridge gate is open and the activity has
 * not been destroyed; otherwise the layout request is dropped.
 */
package app.zalrevel.android.Engine

internal class MultiviewSetSlotLayoutRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val w: Int,
    private val h: Int,
    private val x: Int,
    private val y: Int,
    private val webWidth: Int,
    private val webHeight: Int,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.setSlotLayout(
                this.slot,
                this.w,
                this.h,
                this.x,
                this.y,
                this.webWidth,
                this.webHeight
            )
        }
    }
}
