/*
 * Counts how many instances of the first hardware AVC decoder can be created, configured against
 * an off-screen surface and started at the same time, stopping at the first exception or at
 * maxNeeded. Every codec and surface it created is stopped and released before returning, so the
 * probe holds no decoders afterwards. The count is stored in cached, so later calls skip probing
 * and only cap that count by their own maxNeeded.
 */
package app.zalrevel.android.players.multiview

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface

/**
 * Estimates how many concurrent hardware H.264 decoders this device can hold
 * by actually configuring and starting instances until one fails.
 *
 * Probes at [width]x[height]. Result is cached process-wide.
 */
object MultiviewDecoderCapacityProbe {

    private const val TAG = "MULTIVIEW"

    /**
     * -1 means not probed yet; volatile so a value written on one thread is seen by the others.
     */
    @Volatile
    private var cached = -1

    /**
     * @param maxNeeded probing stops here; also the ceiling on the returned count,
     *   so a device that never fails probes at most [maxNeeded] decoders once.
     */
    fun probe(maxNeeded: Int, width: Int = 1280, height: Int = 720): Int {
        if (cached >= 0) return cached.coerceAtMost(maxNeeded)
        // With no hardware AVC decoder it reports maxNeeded and leaves cached at -1, so the next
        // call looks again.
        val name = hardwareAvcDecoderName() ?: return maxNeeded
        val codecs = ArrayList<MediaCodec>()
        val surfaces = ArrayList<Pair<Surface, SurfaceTexture>>()
        var ok = 0
        try {
            for (i in 0 until maxNeeded) {
                val codec = MediaCodec.createByCodecName(name)
                // Added before configure so the finally block releases it even when configure or
                // start throws.
                codecs.add(codec)
                val format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC,
                    width,
                    height
                )
                // A SurfaceTexture-backed Surface gives each decoder a video output target sized
                // to the probe resolution.
                val texture = SurfaceTexture(0).apply { setDefaultBufferSize(width, height) }
                val surface = Surface(texture)
                surfaces.add(surface to texture)
                codec.configure(format, surface, null, 0)
                codec.start()
                // Counts only instances whose start returned, so a failure on the third start
                // leaves ok at 2.
                ok++
            }
        } catch (e: Exception) {
            Log.w(TAG, "decoder capacity probe stopped at $ok concurrent instance(s): ${e.message}")
        } finally {
            for (c in codecs) {
                try { c.stop() } catch (_: Exception) {}
                try { c.release() } catch (_: Exception) {}
            }
            for ((surface, texture) in surfaces) {
                try { surface.release() } catch (_: Exception) {}
                try { texture.release() } catch (_: Exception) {}
            }
        }
        if (ok == 0) ok = maxNeeded // couldn't even start one cleanly — assume maxNeeded
        cached = ok
        Log.i(TAG, "hardware AVC capacity probe: $ok concurrent ${width}x$height decoder(s) via $name")
        return ok.coerceAtMost(maxNeeded)
    }

    private fun hardwareAvcDecoderName(): String? {
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filter { info ->
                    !info.isEncoder && info.supportedTypes.any {
                        it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                    }
                }
                .firstOrNull { info -> isHardware(info) }
                ?.name
        } catch (_: Exception) {
            null
        }
    }

    private fun isHardware(info: MediaCodecInfo): Boolean {
        // API 29 and later report hardware acceleration directly; older releases fall back to name
        // patterns, so omx.google.h264.decoder counts as software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
        val lower = info.name.lowercase()
        return !lower.startsWith("omx.google.") && !lower.startsWith("c2.android.") &&
            ".sw." !in lower
    }
}
