/*
 * Switches the player to full screen, but only while the bridge gate is open and the activity is
 * alive.
 */
package app.zalrevel.android.Engine

internal class SetPlayerFullScreenRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setPlayerFullScreen()
        }
    }
}
