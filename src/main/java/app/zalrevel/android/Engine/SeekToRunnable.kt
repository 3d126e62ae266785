/*
 * Seeks the main player to ms, skipped when the bridge gate is closed or the activity is
 * destroyed.
 */
package app.zalrevel.android.Engine

internal class SeekToRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val ms: Long,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.seekTo(this.ms)
        }
    }
}
