/*
 * Selects the video player named playerName through setVideoPlayer, skipped when the gate is
 * closed or the activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class SetPlayerRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val playerName: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setVideoPlayer(this.playerName)
        }
    }
}
