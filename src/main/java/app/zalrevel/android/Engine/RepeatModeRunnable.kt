/*
 * Passes the repeat mode string to the player's setRepeatMode; this is skipped when the gate is
 * closed or the activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class RepeatModeRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val mode: String,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setRepeatMode(this.mode)
        }
    }
}
