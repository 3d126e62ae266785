/*
 * Sets caps on multiview playback per device level, then lowers them as the fallback level rises.
 * capabilityFor builds the starting capability. mainQuality, previewQuality, maxPlayersFor and
 * bufferProfile each take that capability plus the current fallback level or memory state and
 * return what a slot should use. No state is kept between calls.
 */
package app.zalrevel.android.players.multiview

import kotlin.math.min

object MultiviewQualityProfile {
    fun capabilityFor(level: MultiviewDeviceLevel): MultiviewCapability = when (level) {
        // The three tiers differ only in player count (2, 3, 4); the resolution, bitrate and
        // buffer values are the same in each.
        MultiviewDeviceLevel.LOW_END -> MultiviewCapability(level, 2, 854, 480, 1_000_000, 640, 360, 500_000, false, false, BufferProfile.MAIN, BufferProfile.PREVIEW)
        MultiviewDeviceLevel.MID_RANGE -> MultiviewCapability(level, 3, 854, 480, 1_000_000, 640, 360, 500_000, false, false, BufferProfile.MAIN, BufferProfile.PREVIEW)
        MultiviewDeviceLevel.HIGH_END -> MultiviewCapability(level, 4, 854, 480, 1_000_000, 640, 360, 500_000, false, false, BufferProfile.MAIN, BufferProfile.PREVIEW)
    }

    fun mainQuality(cap: MultiviewCapability, level: MultiviewFallbackLevel): EffectiveQuality =
        if (level.ordinal >= MultiviewFallbackLevel.MAIN_720P.ordinal && cap.mainMaxHeight > 720) {
            EffectiveQuality(1280, 720, min(cap.mainMaxBitrate, 2_500_000))
        } else {
            EffectiveQuality(cap.mainMaxWidth, cap.mainMaxHeight, cap.mainMaxBitrate)
        }

    fun previewQuality(cap: MultiviewCapability, level: MultiviewFallbackLevel): EffectiveQuality {
        var width = cap.previewMaxWidth
        var height = cap.previewMaxHeight
        var bitrate = cap.previewMaxBitrate
        if (level.ordinal >= MultiviewFallbackLevel.PREVIEW_360P.ordinal && height > 360) {
            width = 640
            height = 360
            bitrate = min(bitrate, 500_000)
        }
        // This runs after the 360p step, so both can apply: a 360-high preview at PREVIEW_240P or
        // beyond becomes 426x240 at 300,000.
        if (level.ordinal >= MultiviewFallbackLevel.PREVIEW_240P.ordinal && height > 240) {
            width = 426
            height = 240
            bitrate = min(bitrate, 300_000)
        }
        return EffectiveQuality(width, height, bitrate)
    }

    fun maxPlayersFor(cap: MultiviewCapability, level: MultiviewFallbackLevel): Int = when (level) {
        MultiviewFallbackLevel.TWO_VIEW -> min(cap.maxPlayers, 2)
        MultiviewFallbackLevel.THREE_VIEW -> min(cap.maxPlayers, 3)
        // DISABLED allows one player whatever the device tier; unlisted levels keep the full cap.
        MultiviewFallbackLevel.DISABLED -> 1
        else -> cap.maxPlayers
    }

    fun bufferProfile(cap: MultiviewCapability, role: MultiviewPlayerRole, memoryPressure: Boolean): BufferProfile {
        // Memory pressure overrides the role.
        if (memoryPressure) return BufferProfile.EMERGENCY
        return if (role == MultiviewPlayerRole.MAIN) cap.mainBufferProfile else cap.previewBufferProfile
    }
}
