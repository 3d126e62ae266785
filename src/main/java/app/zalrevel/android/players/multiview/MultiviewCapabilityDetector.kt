package app.zalrevel.android.players.multiview

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import kotlin.math.max

/**
 * Detects the device's playback capability and maps it to a
 * [MultiviewDeviceLevel]. Heuristics combine:
 *  - total RAM (ActivityManager)
 *  - CPU core count
 *  - API level (Build.VERSION.SDK_INT)
 *  - number of hardware-backed AVC video decoder instances
 *  - known low-power chipset markers in the build strings
 */
class MultiviewCapabilityDetector(
    private val context: Context,
    private val logger: MultiviewAnalyticsLogger
) {
    data class Detection(
        val level: MultiviewDeviceLevel,
        val capability: MultiviewCapability,
        val totalRamMb: Long,
        val cpuCores: Int,
        val hardwareAvcInstances: Int,
        val reason: String
    )

    fun detect(): Detection {
        val ramMb = totalRamMb()
        val cores = Runtime.getRuntime().availableProcessors()
        val sdk = Build.VERSION.SDK_INT
        val avcInstances = maxHardwareAvcInstances()
        val isKnownLowEnd = isKnownLowPowerDevice()

        // Sum a score from each signal; the total picks the device level.
        val sb = StringBuilder()
        /**
         * The score ranges from -5 to 6. Example: 4 GB RAM, 8 cores, API 33 and no AVC count give
         * 2+2+1 = 5, which is HIGH_END.
         */
        var score = 0

        when {
            ramMb >= 3072 -> { score += 2; sb.append("ram>=3G ") }
            ramMb >= 2048 -> { score += 1; sb.append("ram>=2G ") }
            else -> { score -= 1; sb.append("ram<2G ") }
        }
        when {
            cores >= 8 -> { score += 2; sb.append("cores>=8 ") }
            cores >= 4 -> { score += 1; sb.append("cores>=4 ") }
            else -> { score -= 1; sb.append("cores<4 ") }
        }
        if (sdk >= 31) { score += 1; sb.append("sdk>=31 ") } else sb.append("sdk>=24 ")
        /**
         * Exactly 3 instances, or 0 when probing failed, leaves the score unchanged.
         */
        if (avcInstances >= 4) { score += 1; sb.append("avc>=4 ") }
        else if (avcInstances in 1..2) { score -= 1; sb.append("avc<=2 ") }
        else sb.append("avc=$avcInstances ")
        if (isKnownLowEnd) { score -= 2; sb.append("known-low-power ") }

        val level = when {
            score >= 4 -> MultiviewDeviceLevel.HIGH_END
            score >= 1 -> MultiviewDeviceLevel.MID_RANGE
            else -> MultiviewDeviceLevel.LOW_END
        }
        /**
         * Only a known count below the level's player limit lowers it; 0 or a larger count keeps
         * the profile. Example: a limit of 4 with 2 instances gives 2 players.
         */
        val capability = MultiviewQualityProfile.capabilityFor(level).let { base ->
            // Honour AVC instance limit: never allow more players than the
            // device can hardware-decode concurrently.
            if (avcInstances in 1..(base.maxPlayers - 1)) {
                base.copy(
                    maxPlayers = max(1, avcInstances)
                ).also { sb.append("clamped-to-avc($avcInstances) ") }
            } else base
        }

        /**
         * The reason holds the raw inputs, the per-signal tags and any clamp tag, in that order.
         */
        val reason = "score=$score ram=${ramMb}MB cores=$cores sdk=$sdk avc=$avcInstances :: $sb"
        logger.deviceClassified(level, capability, reason)
        return Detection(level, capability, ramMb, cores, avcInstances, reason)
    }

    private fun totalRamMb(): Long = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Bytes to MiB, for example 4294967296 / 1048576 = 4096.
        mi.totalMem / (1024L * 1024L)
    } catch (e: Exception) {
        // Fall back to heap memoryClass if totalMem is unavailable.
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.memoryClass.toLong() * 8
        } catch (_: Exception) {
            // With no reading, 1024 MB lands in the lowest RAM bucket and costs a point.
            1024L
        }
    }

    /**
     * Highest maximum instance count reported by any AVC decoder; on API 29+
     * only hardware-accelerated decoders are considered.
     */
    private fun maxHardwareAvcInstances(): Int = try {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        var max = 0
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            // Pre-Q decoders are accepted as-is since isHardwareAccelerated isn't queryable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !info.isHardwareAccelerated) continue
            for (type in info.supportedTypes) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)) {
                    val caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    // This keeps the largest count of any single decoder; counts are not summed
                    // across decoders.
                    val instances = caps?.maxSupportedInstances ?: 0
                    if (instances > max) max = instances
                    // Each codec is queried once, even if it lists the type under several
                    // spellings.
                    break
                }
            }
        }
        max
    } catch (e: Exception) {
        // 0 means the decoder count could not be probed.
        0
    }

    private fun isKnownLowPowerDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val haystack = "$manufacturer $model $hardware $board"
        // Substring match over the joined lowercased fields, so a short hint such as "aml" matches
        // inside any longer word in any field.
        return LOW_POWER_HINTS.any { it in haystack }
    }

    companion object {
        private val LOW_POWER_HINTS = listOf(
            "amlogic", "aml", "rockchip", "rk30", "rk31", "rk32",
            "allwinner", "hi3798", "mt5", "novatek", "sigma", "stb"
        )
    }
}
