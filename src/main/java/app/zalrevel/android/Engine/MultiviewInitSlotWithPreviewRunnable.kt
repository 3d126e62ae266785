/*
 * Initializes a multiview slot like the plain variant but also passes previewUrl to the
 * four-argument initSlot; the call is skipped when the gate is closed or the activity is
 * destroyed.
 */
package app.zalrevel.android.Engine

internal class MultiviewInitSlotWithPreviewRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val slot: Int,
    private val url: String,
    private val ms: Long,
    private val previewUrl: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.multiviewManager.initSlot(this.slot, this.url, this.ms, this.previewUrl)
        }
    }
}
