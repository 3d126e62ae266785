/*
 * Forwards w, h, x, y, webWidth and webHeight unchanged, in that order, to the player's
 * setPlayerViewPositions. The call is made only when the bridge gate is open and the activity has
 * not been destroyed; otherwise the request is dropped.
 */
package app.zalrevel.android.Engine

internal class SetPlayerPositionsRunnable(
    private val owner: WebAppInterface,
    private val webApp: WebAppInterface,
    private val w: Int,
    private val h: Int,
    private val x: Int,
    private val y: Int,
    private val webWidth: Int,
    private val webHeight: Int,
) : Runnable {
    override fun run() {
        if (this.owner.bridgeGate.isOpen && !this.owner.activity.isDestroyed) {
            this.webApp.player.setPlayerViewPositions(
                this.w,
                this.h,
                this.x,
                this.y,
                this.webWidth,
                this.webHeight
            )
        }
    }
}
