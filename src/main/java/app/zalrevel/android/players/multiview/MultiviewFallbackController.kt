/*
 * Moves down an ordered ladder of MultiviewFallbackLevel steps as performance degrades, and climbs
 * back only through the quality steps when snapshots stay healthy. Each transition returns a
 * Decision carrying the new level, the action to apply, the player cap from
 * MultiviewQualityProfile for that level and an optional user message. level, announcedOptimized
 * and healthyStreak persist across calls until reset.
 */
package app.zalrevel.android.players.multiview

class MultiviewFallbackController(
    private val capability: MultiviewCapability,
    private val messages: MultiviewMessages,
    private val logger: MultiviewAnalyticsLogger,
) {
    var level: MultiviewFallbackLevel = MultiviewFallbackLevel.NORMAL
        private set
    /**
     * Ensures the optimized-mode message is shown only on the first quality downgrade until reset.
     */
    private var announcedOptimized = false
    private var healthyStreak = 0
    fun reset() { level = MultiviewFallbackLevel.NORMAL; announcedOptimized = false; healthyStreak = 0 }
    /**
     * Recomputed on each read, so it always follows the current level.
     */
    val currentMaxPlayers: Int get() = MultiviewQualityProfile.maxPlayersFor(capability, level)

    /** Apply a degradation signal. Returns the decision to apply, or null if no further downgrade is possible. */
    fun onDegrade(signal: MultiviewPerformanceMonitor.DegradeSignal): Decision? {
        if (level.isTerminal) return null
        // Any non-terminal degrade breaks the healthy streak, even when no level change follows.
        healthyStreak = 0
        val next = when (signal) {
            // Thermal and memory signals jump straight to THREE_VIEW from any lower step, so
            // NORMAL goes to THREE_VIEW and skips the quality steps. From THREE_VIEW on, they step
            // down one level like other signals.
            MultiviewPerformanceMonitor.DegradeSignal.THERMAL, MultiviewPerformanceMonitor.DegradeSignal.MEMORY ->
                if (level.ordinal < MultiviewFallbackLevel.THREE_VIEW.ordinal) MultiviewFallbackLevel.THREE_VIEW else level.next()
            else -> level.next()
        }
        if (next == level) return null
        val previous = level
        level = next
        logger.fallback(previous, next, signal.name)
        val action = when (level) {
            MultiviewFallbackLevel.DISABLED -> Action.DISABLE_MULTIVIEW
            MultiviewFallbackLevel.TWO_VIEW, MultiviewFallbackLevel.THREE_VIEW -> Action.DROP_PLAYER
            MultiviewFallbackLevel.MAIN_720P -> Action.DOWNGRADE_MAIN
            MultiviewFallbackLevel.PREVIEW_360P, MultiviewFallbackLevel.PREVIEW_240P -> Action.DOWNGRADE_PREVIEW
            MultiviewFallbackLevel.NORMAL -> Action.NONE
        }
        val msg = when (action) {
            Action.DISABLE_MULTIVIEW -> messages.multiviewDisabled
            Action.DROP_PLAYER -> messages.reducedViews
            Action.DOWNGRADE_MAIN, Action.DOWNGRADE_PREVIEW -> if (!announcedOptimized) { announcedOptimized = true; messages.optimizedMode } else null
            else -> null
        }
        return Decision(level, action, currentMaxPlayers, msg)
    }

    /** Call per healthy performance snapshot. Recovers one step up after a sustained healthy streak. */
    fun onHealthy(): Decision? {
        // recovery only applies to quality downgrades, not to dropped views or disabled multiview
        if (level.ordinal >= MultiviewFallbackLevel.PREVIEW_360P.ordinal && level.ordinal <= MultiviewFallbackLevel.MAIN_720P.ordinal) {
            // With RECOVERY_STREAK at 2, two consecutive healthy calls at PREVIEW_240P move to
            // PREVIEW_360P. The counter then restarts, so two more calls are needed to reach
            // NORMAL.
            healthyStreak++
            if (healthyStreak >= RECOVERY_STREAK) {
                healthyStreak = 0
                val from = level
                level = level.prev()
                logger.recovery(from, level)
                return Decision(level, Action.RECOVER_QUALITY, currentMaxPlayers, null)
            }
        } else {
            // At NORMAL or any view-dropping level the streak is cleared, so healthy snapshots
            // there never count toward a later recovery.
            healthyStreak = 0
        }
        return null
    }

    data class Decision(
        val level: MultiviewFallbackLevel,
        val action: Action,
        val maxPlayers: Int,
        val userMessage: String?,
    )

    enum class Action { NONE, DOWNGRADE_PREVIEW, DOWNGRADE_MAIN, DROP_PLAYER, DISABLE_MULTIVIEW, RECOVER_QUALITY }

    companion object { private const val RECOVERY_STREAK = 2 }
}
