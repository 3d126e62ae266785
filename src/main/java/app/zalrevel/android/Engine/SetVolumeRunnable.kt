/*
 * Runnable that sets the target player's volume, skipped when gateOwner's bridge gate is closed or
 * its activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetVolumeRunnable(
    private val gateOwner: WebAppInterface,
    private val target: WebAppInterface,
    private val volume: Float
) : Runnable {
    override fun run() {
        if (gateOwner.bridgeGate.isOpen && !gateOwner.activity.isDestroyed) {
            target.player.setVolume(volume)
        }
    }
}
