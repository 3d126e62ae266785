package app.zalrevel.android.players.multiview

/**
 * LoadControl tuning per role, in milliseconds. Preview players use far less
 * buffer than the main player; emergency uses the smallest profile.
 */
data class BufferProfile(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
) {
    companion object {
        val MAIN = BufferProfile(
            minBufferMs = 15_000,
            maxBufferMs = 30_000,
            bufferForPlaybackMs = 2_000,
            bufferForPlaybackAfterRebufferMs = 4_000,
        )
        val PREVIEW = BufferProfile(
            minBufferMs = 5_000,
            maxBufferMs = 15_000,
            bufferForPlaybackMs = 1_000,
            bufferForPlaybackAfterRebufferMs = 2_000,
        )
        val EMERGENCY = BufferProfile(
            minBufferMs = 2_500,
            maxBufferMs = 8_000,
            bufferForPlaybackMs = 800,
            bufferForPlaybackAfterRebufferMs = 1_500,
        )
    }
}
