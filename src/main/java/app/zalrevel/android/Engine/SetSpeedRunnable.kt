/*
 * Passes speed, a Long, to the player's setSpeed, but only while the bridge gate is open and the
 * activity is alive.
 */
package app.zalrevel.android.Engine

internal class SetSpeedRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val speed: Long,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setSpeed(this.speed)
        }
    }
}
