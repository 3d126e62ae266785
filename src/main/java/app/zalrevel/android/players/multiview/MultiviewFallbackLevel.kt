package app.zalrevel.android.players.multiview

/**
 * Ordered multiview fallback steps, from normal playback down to multiview disabled.
 */
enum class MultiviewFallbackLevel { NORMAL, PREVIEW_360P, PREVIEW_240P, MAIN_720P, THREE_VIEW, TWO_VIEW, DISABLED;
    /**
     * Both ends clamp: DISABLED.next() stays DISABLED and NORMAL.prev() stays NORMAL.
     */
    fun next(): MultiviewFallbackLevel = entries.getOrElse(ordinal + 1) { DISABLED }
    fun prev(): MultiviewFallbackLevel = entries.getOrElse(ordinal - 1) { NORMAL }
    val isTerminal get() = this == DISABLED
}
