/*
 * Turns the type string into a track type with the player's getTypeByString. It then selects the
 * track at track_index within group_index, both inside the same gate and activity check.
 */
package app.zalrevel.android.Engine

internal class SelectTrackRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val type: String,
    private val track_index: Int,
    private val group_index: Int,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.selectTrack(this.webApp.player.getTypeByString(this.type), this.track_index, this.group_index)
        }
    }
}
