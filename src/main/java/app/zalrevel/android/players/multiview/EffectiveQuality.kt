package app.zalrevel.android.players.multiview

/** Quality ceiling for a player: maximum video size and bitrate. */
data class EffectiveQuality(
    val maxWidth: Int,
    val maxHeight: Int,
    val maxBitrate: Int,
)
