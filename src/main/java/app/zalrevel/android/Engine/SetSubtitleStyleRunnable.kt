/*
 * Runnable that passes the four stored subtitle style values unchanged to the target's player when
 * run.
 */
package app.zalrevel.android.Engine

class SetSubtitleStyleRunnable(
    private val gateOwner: WebAppInterface,
    private val target: WebAppInterface,
    private val color: String,
    private val backgroundColor: String,
    private val fontSize: Int,
    private val fontOpacity: Double
) : Runnable {
    override fun run() {
        // The check reads gateOwner only; target's own gate and activity are never consulted.
        if (gateOwner.bridgeGate.isOpen && !gateOwner.activity.isDestroyed) {
            target.player.setSubtitleStyle(
                color,
                backgroundColor,
                fontSize,
                fontOpacity
            )
        }
    }
}
