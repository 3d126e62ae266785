/*
 * Holds one device's multiview limits and renders them as a flat JSON object string. toJson writes
 * the fields in declaration order and leaves out both buffer profiles.
 */
package app.zalrevel.android.players.multiview

/**
 * Per-device capability profile: player count, main and preview resolution
 * and bitrate caps, preview audio and subtitle flags, and buffer profiles.
 */
data class MultiviewCapability(
    val deviceLevel: MultiviewDeviceLevel,
    val maxPlayers: Int,
    val mainMaxWidth: Int,
    val mainMaxHeight: Int,
    val mainMaxBitrate: Int,
    val previewMaxWidth: Int,
    val previewMaxHeight: Int,
    val previewMaxBitrate: Int,
    val previewAudioEnabled: Boolean,
    val subtitlesEnabledForPreview: Boolean,
    val mainBufferProfile: BufferProfile,
    val previewBufferProfile: BufferProfile
) {
    /**
     * Built by plain appends with no escaping. Numbers and booleans are written bare, so
     * maxPlayers = 4 gives "maxPlayers":4.
     */
    fun toJson(): String = buildString {
        append('{')
        // deviceLevel is the only quoted value, written as the enum constant's name.
        append("\"deviceLevel\":\"").append(deviceLevel.name).append('"').append(',')
        append("\"maxPlayers\":").append(maxPlayers).append(',')
        append("\"mainMaxWidth\":").append(mainMaxWidth).append(',')
        append("\"mainMaxHeight\":").append(mainMaxHeight).append(',')
        append("\"mainMaxBitrate\":").append(mainMaxBitrate).append(',')
        append("\"previewMaxWidth\":").append(previewMaxWidth).append(',')
        append("\"previewMaxHeight\":").append(previewMaxHeight).append(',')
        append("\"previewMaxBitrate\":").append(previewMaxBitrate).append(',')
        append("\"previewAudioEnabled\":").append(previewAudioEnabled).append(',')
        // The last field has no trailing comma, so the closing brace follows it directly.
        append("\"subtitlesEnabledForPreview\":").append(subtitlesEnabledForPreview)
        append('}')
    }
}
