/*
 * Passes the ratio string to the player's setAspectRatio, but only while the bridge gate is open
 * and the activity is alive.
 */
package app.zalrevel.android.Engine

internal class SetAspectRatioRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val ratio: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setAspectRatio(this.ratio)
        }
    }
}
