/*
 * Moves the player to the fractional position newPos through setVlcFractionalPosition; this is
 * skipped when the gate is closed or the activity is destroyed.
 */
package app.zalrevel.android.Engine

internal class SeekToVlcRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val newPos: Float,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setVlcFractionalPosition(this.newPos)
        }
    }
}
