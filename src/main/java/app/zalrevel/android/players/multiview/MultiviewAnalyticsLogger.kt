/*
 * Turns multiview playback events, both per-slot and device-wide, into logcat lines under the
 * MULTIVIEW tag. Slot events go through the private log helper, which adds a "[slot N]" prefix and
 * drops the line when enabled is false. Warnings, errors, fallback, recovery, thermal and budget
 * events call Log directly, so they are written even when disabled. Apart from the enabled flag no
 * state is kept, so the methods can be called in any order.
 */
package app.zalrevel.android.players.multiview

import android.util.Log

/**
 * Per-slot player analytics, routed through logcat with a [TAG] prefix so they
 * can be filtered (`adb logcat -s MULTIVIEW`).
 *
 * Pure observation - never mutates playback. Every slot-scoped event takes a
 * `slot` index so multiple players running at once stay distinguishable.
 */
class MultiviewAnalyticsLogger(private val enabled: Boolean = true) {

    /**
     * This is debug-level and gated: with slot 2 and msg "x" it writes "[slot 2] x", but only when
     * enabled is true.
     */
    private fun log(slot: Int, msg: String) {
        if (enabled) Log.d(TAG, "[slot $slot] $msg")
    }

    fun deviceClassified(level: MultiviewDeviceLevel, cap: MultiviewCapability, reason: String) {
        if (enabled) Log.i(TAG, "device classified $level (maxPlayers=${cap.maxPlayers}) :: $reason")
    }

    fun decoderInitialized(slot: Int, decoderName: String, hardwareAccelerated: Boolean?) {
        // Null means the acceleration state is unknown, so it gets its own label. Because only
        // false matches the check below, it also raises no warning.
        val accel = when (hardwareAccelerated) {
            true -> "HARDWARE"
            false -> "SOFTWARE"
            null -> "unknown-accel"
        }
        log(slot, "video decoder initialized: $decoderName ($accel)")
        // Software decoding is the expensive case; surface it as a warning,
        // even when logging is disabled.
        if (hardwareAccelerated == false) {
            Log.w(TAG, "[slot $slot] SOFTWARE decoder in use ($decoderName) \u2013 this is expensive for Multiview")
        }
    }

    fun audioDecoderInitialized(slot: Int, decoderName: String) = log(slot, "audio decoder initialized: $decoderName")

    fun videoSize(slot: Int, width: Int, height: Int) = log(slot, "video size ${width}x$height")

    fun inputFormat(slot: Int, codecs: String?, width: Int, height: Int, bitrate: Int, frameRate: Float) {
        log(slot, "input format codecs=$codecs ${width}x$height bitrate=$bitrate fps=$frameRate")
    }

    fun firstFrame(slot: Int) = log(slot, "rendered first frame")

    fun playbackState(slot: Int, state: String) = log(slot, "playback state -> $state")

    fun buffering(slot: Int, count: Int) = log(slot, "buffering event #$count")

    fun droppedFrames(slot: Int, dropped: Int, windowDropped: Int, elapsedMs: Long) {
        log(slot, "dropped $dropped frames (window total=$windowDropped over ${elapsedMs}ms)")
    }

    fun playbackSpeed(slot: Int, speed: Float) = log(slot, "playback speed -> $speed")

    fun roleApplied(slot: Int, role: MultiviewPlayerRole, q: EffectiveQuality, muted: Boolean) {
        // Example: a 1280x720 cap at 2000000 bps on a muted player logs "role=...
        // cap=1280x720@2000000bps muted=true".
        log(slot, "role=$role cap=${q.maxWidth}x${q.maxHeight}@${q.maxBitrate}bps muted=$muted")
    }

    /**
     * Unlike log(), this ignores enabled, so errors reach logcat even with analytics switched off.
     * The same holds for the other direct Log calls below.
     */
    fun playerError(slot: Int, code: Int, message: String) =
        Log.e(TAG, "[slot $slot] player error code=$code msg=$message")

    fun decodeModeSwitched(slot: Int, mode: String, reason: String) =
        Log.w(TAG, "[slot $slot] decode mode -> $mode ($reason)")

    fun decoderBudget(budget: Int, reason: String) =
        Log.w(TAG, "hardware decoder budget -> $budget ($reason)")

    /**
     * Returns the Int from Log.d when enabled and Unit otherwise, which is why the return type is
     * Any. cpu() below works the same way.
     */
    fun memory(usedMb: Long, availMb: Long, lowMemory: Boolean): Any =
        if (enabled) Log.d(TAG, "memory used=${usedMb}MB avail=${availMb}MB low=$lowMemory") else Unit

    fun cpu(percent: Int, cores: Int): Any =
        if (enabled) Log.d(TAG, "cpu ~$percent% across $cores cores") else Unit

    fun thermal(status: String) = Log.w(TAG, "thermal status -> $status")

    /**
     * Both levels are printed through string templates, so the line reads "FALLBACK A -> B ::
     * reason".
     */
    fun fallback(from: MultiviewFallbackLevel, to: MultiviewFallbackLevel, reason: String) =
        Log.w(TAG, "FALLBACK $from -> $to :: $reason")

    fun recovery(from: MultiviewFallbackLevel, to: MultiviewFallbackLevel) =
        Log.i(TAG, "RECOVERY $from -> $to (sustained healthy playback)")

    companion object {
        const val TAG = "MULTIVIEW"
    }
}
