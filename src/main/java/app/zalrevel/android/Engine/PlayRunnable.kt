/*
 * Starts the main player, but only when the bridge gate is open and the activity is alive.
 */
package app.zalrevel.android.Engine

internal class PlayRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.play()
        }
    }
}
