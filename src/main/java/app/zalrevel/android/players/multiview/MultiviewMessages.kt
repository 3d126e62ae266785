package app.zalrevel.android.players.multiview

/** User-facing multiview status messages. */
data class MultiviewMessages(
    val optimizedMode: String,
    val reducedViews: String,
    val multiviewDisabled: String,
)
