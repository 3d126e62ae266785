/*
 * Callbacks for reporting playback events by slot index.
 */
package app.zalrevel.android.players.multiview

interface SlotPerformanceSink {
    fun onBuffering(slot: Int)
    fun onDroppedFrames(slot: Int, dropped: Int)
    fun onFirstFrame(slot: Int)
    fun onPlayerError(slot: Int)
}
