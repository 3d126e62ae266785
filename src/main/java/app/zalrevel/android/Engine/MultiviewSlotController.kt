/*
 * Declares the controls for one playback slot in a multiview: loading a url at a start time, play,
 * pause, seek, switching source, volume, role-based profiles, layout and teardown, plus read-only
 * playback state.
 */
package app.zalrevel.android.Engine

import app.zalrevel.android.players.multiview.MultiviewFallbackLevel
import app.zalrevel.android.players.multiview.MultiviewPlayerRole

interface MultiviewSlotController {
    fun init(url: String, startMs: Long)
    fun play()
    fun pause()
    fun seekTo(ms: Long)

    fun applyProfile(
        role: MultiviewPlayerRole,
        fallbackLevel: MultiviewFallbackLevel,
        memoryPressure: Boolean
    )

    /**
     * Takes a size and position (w, h, x, y) together with webW and webH.
     */
    fun setLayoutFromWebCoords(
        w: Int,
        h: Int,
        x: Int,
        y: Int,
        webW: Int,
        webH: Int
    )

    fun switchSource(url: String)
    fun setVolume(v: Float)
    fun destroy()

    fun isPlaying(): Boolean
    val position: Long
    val duration: Long
    val slotIndex: Int
    val currentRole: MultiviewPlayerRole
}
