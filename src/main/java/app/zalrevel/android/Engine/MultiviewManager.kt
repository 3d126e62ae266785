/*
 * Runs up to four multiview playback slots over a shared overlay, each backed by an exo-based or
 * VLC-based slot controller depending on the engine setting. Most public calls range-check the
 * slot and then post their work to the UI thread, where the slot arrays, the active slot index and
 * the hardware decoder budget are changed. enter() sizes the capability and decoder budget and
 * hides the single-player views. initSlot() creates controllers within an allowed count, and
 * setActiveSlot() swaps MAIN and PREVIEW roles and their URLs. Performance monitor callbacks feed
 * a fallback controller whose decisions reapply profiles or remove slots, and destroyAll() tears
 * everything down and restores the single-player view.
 */
package app.zalrevel.android.Engine

import android.view.View
import android.widget.FrameLayout

import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import app.zalrevel.android.players.MultiviewExoSlot
import app.zalrevel.android.players.MultiviewVlcSlot
import app.zalrevel.android.players.multiview.MultiviewAnalyticsLogger
import app.zalrevel.android.players.multiview.MultiviewCapability
import app.zalrevel.android.players.multiview.MultiviewCapabilityDetector
import app.zalrevel.android.players.multiview.MultiviewDecoderCapacityProbe
import app.zalrevel.android.players.multiview.MultiviewFallbackController
import app.zalrevel.android.players.multiview.MultiviewFallbackLevel
import app.zalrevel.android.players.multiview.MultiviewMessages
import app.zalrevel.android.players.multiview.MultiviewPerformanceMonitor
import app.zalrevel.android.players.multiview.MultiviewPlayerRole
import app.zalrevel.android.players.multiview.MultiviewQualityProfile

import org.videolan.libvlc.LibVLC

/**
 * Registered as the monitor's listener in enter(), so degrade, healthy and memory-pressure
 * callbacks come back here and are posted to the UI thread before acting.
 */
class MultiviewManager(
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val player: Player
) : MultiviewPerformanceMonitor.Listener {

    private var multiviewActive = false
    /**
     * Indexed by slot number 0..MAX_SLOTS-1, where null means the slot is empty. initSlot compares
     * the number of non-null entries with the allowed player count.
     */
    private val slots = arrayOfNulls<MultiviewSlotController>(MAX_SLOTS)
    /**
     * Holds the last layout per slot as w, h, x, y, webW, webH. It is kept even while the slot has
     * no controller, so a controller created later in initSlot gets a layout that arrived first.
     * destroySlotInternal alone does not clear it, so re-initialising a slot keeps its layout.
     */
    private val pendingLayout = arrayOfNulls<IntArray>(MAX_SLOTS)
    private var sharedLibVLC: LibVLC? = null
    /**
     * Counts retainSharedLibVlc calls not yet matched by releaseSharedLibVlc. The shared instance
     * is released when this reaches zero.
     */
    private var libVlcRefCount = 0
    
    private val slotMainUrl = arrayOfNulls<String>(MAX_SLOTS)
    /**
     * Null when no preview URL was given, or when it was blank or equal to the main URL.
     * switchSourceForRole does nothing for such slots.
     */
    private val slotPreviewUrl = arrayOfNulls<String>(MAX_SLOTS)
    
    /**
     * Read in enter() and initSlot(), so changing it mid-session only affects the decoder probe on
     * the next enter() and slots created afterwards.
     */
    private var multiviewEngine: String = ENGINE_EXO

    /**
     * Any value other than a case-insensitive match of ENGINE_EXO selects VLC, including empty or
     * unknown strings.
     */
    fun setMultiviewEngine(engine: String) {
        activity.runOnUiThread {
            multiviewEngine = if (engine.equals(ENGINE_EXO, ignoreCase = true)) ENGINE_EXO else ENGINE_VLC
        }
    }

    private var webEngine: WebEngine? = null
    fun bindEngine(engine: WebEngine) { webEngine = engine }

    private val logger = MultiviewAnalyticsLogger(true)
    private val detector = MultiviewCapabilityDetector(activity.applicationContext, logger)
    private val monitor = MultiviewPerformanceMonitor(activity.applicationContext, logger)
    /**
     * Effective capability after any forced player count. It is compared with the next computation
     * to decide whether the fallback controller must be rebuilt.
     */
    private var capability: MultiviewCapability? = null
    /**
     * Raw detector result, computed once on first use and then reused.
     */
    private var detectedCapability: MultiviewCapability? = null
    private var fallback: MultiviewFallbackController? = null
    private var forcedMaxPlayers: Int? = null

    /**
     * Index of the MAIN slot, or -1 when no slot holds that role.
     */
    private var activeSlot: Int = -1

    // Hardware-decoder budget for the exo engine (hardware-only model). Probed
    // once per multiview session in enter(); lowered on the fly when a slot's
    // hardware decoder dies (slot silently switches to software). At most one
    // hardware budget consumed per slot; exceeding it => that slot runs software.
    // Unused by the VLC engine.
    private var hwDecoderBudget = MAX_SLOTS
    /**
     * True only for exo slots that were handed a hardware decoder and have not reported falling
     * back to software. Cleared whenever the slot is destroyed.
     */
    private val slotUsesHardware = BooleanArray(MAX_SLOTS)

    private fun baseCapability(): MultiviewCapability {
        detectedCapability?.let { return it }
        val detected = detector.detect().capability
        detectedCapability = detected
        return detected
    }

    /**
     * Applies the forced count, clamped to 1..MAX_SLOTS, to the detected capability. A new
     * fallback controller is built only when the effective maxPlayers changes or none exists yet.
     * For example, with detection giving 3, forcing 2 builds a new controller, and forcing 2 again
     * reuses it with its current level.
     */
    private fun capability(): MultiviewCapability {
        val detected = forcedMaxPlayers?.let { count ->
            baseCapability().copy(maxPlayers = count.coerceIn(1, MAX_SLOTS))
        } ?: baseCapability()
        capability?.let { existing ->
            if (existing.maxPlayers == detected.maxPlayers && fallback != null) {
                return detected
            }
        }
        capability = detected
        fallback = MultiviewFallbackController(detected, buildMessages(), logger)
        return detected
    }

    /** Stable capability snapshot the frontend probes to size its grid. */
    fun getCapabilityJson(): String = capability().toJson()

    /** Overrides max_players with 1-4; any other value restores the automatic value. */
    fun setForcedMaxPlayers(count: Int) {
        // Count 0 or 5 falls outside 1..MAX_SLOTS, so the forced value becomes null and detection
        // applies again. The web side is then told the player limit for the current level, with
        // slot -1 and no message.
        activity.runOnUiThread {
            forcedMaxPlayers = if (count in 1..MAX_SLOTS) count else null
            val cap = capability()
            val lvl = fallback?.level ?: MultiviewFallbackLevel.NORMAL
            logger.deviceClassified(cap.deviceLevel, cap, "forcedMaxPlayers=${forcedMaxPlayers ?: "auto"}")
            webEngine?.multiviewFallback(
                lvl.name, MultiviewQualityProfile.maxPlayersFor(cap, lvl), -1, ""
            )
        }
    }

    private fun buildMessages() = MultiviewMessages(
        optimizedMode = safeString(R.string.multiview_optimized_mode),
        reducedViews = safeString(R.string.multiview_reduced_views),
        multiviewDisabled = safeString(R.string.multiview_disabled)
    )

    /**
     * Returns an empty string if the resource lookup throws, so building messages or reporting a
     * refusal never fails on a missing string.
     */
    private fun safeString(resId: Int): String = try {
        activity.getString(resId)
    } catch (_: Exception) {
        ""
    }

    /**
     * capability() runs before fallback?.reset() so the reset hits the controller built for the
     * current effective capability. The probe is asked about MAX_SLOTS decoders at 854x480, and
     * its answer caps how many exo slots get hardware decoders this session.
     */
    fun enter() {
        activity.runOnUiThread {
            multiviewActive = true
            activeSlot = -1
            capability()
            // Size the exo hardware budget for this session; the VLC engine skips the probe.
            hwDecoderBudget = if (multiviewEngine == ENGINE_EXO) {
                MultiviewDecoderCapacityProbe.probe(MAX_SLOTS, 854, 480)
            } else {
                MAX_SLOTS
            }
            fallback?.reset()
            monitor.start(this)
            overlay.visibility = View.VISIBLE
            // The single player is paused and both of its views hidden while slots play over the
            // overlay.
            player.pause()
            activity.exoPlayerView.visibility = View.GONE
            val vlcParent = activity.findViewById<FrameLayout>(R.id.vlc_parent)
            vlcParent.visibility = View.GONE
        }
    }

    fun exit() { destroyAll() }

    /**
     * The monitor is stopped before slots are destroyed. Afterwards only the view matching the
     * single player's current engine is made visible again.
     */
    fun destroyAll() {
        activity.runOnUiThread {
            monitor.stop()
            fallback?.reset()
            destroyAllInternal()
            activeSlot = -1
            overlay.visibility = View.GONE
            multiviewActive = false
            if (player.isExo) {
                activity.exoPlayerView.visibility = View.VISIBLE
            }
            if (player.isVlc) {
                val vlcParent = activity.findViewById<FrameLayout>(R.id.vlc_parent)
                vlcParent.visibility = View.VISIBLE
            }
        }
    }

    private fun destroyAllInternal() {
        for (i in 0 until MAX_SLOTS) {
            destroySlotInternal(i)
        }
        // Unlike re-initialising a single slot, a full teardown also forgets every stored layout.
        pendingLayout.fill(null)
    }

    /**
     * The layout is stored even when the slot is empty, and applied at once if a controller
     * already exists.
     */
    fun setSlotLayout(slot: Int, w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int) {
        if (slot !in 0 until MAX_SLOTS) return
        activity.runOnUiThread {
            pendingLayout[slot] = intArrayOf(w, h, x, y, webW, webH)
            slots[slot]?.setLayoutFromWebCoords(w, h, x, y, webW, webH)
        }
    }

    fun initSlot(slot: Int, url: String, startMs: Long, previewUrl: String? = null) {
        if (slot !in 0 until MAX_SLOTS) return
        activity.runOnUiThread {
            val cap = capability()
            val fb = fallback
            // A forced count takes priority, then the limit for the fallback controller's current
            // level, then the detected maximum.
            val allowedCount = forcedMaxPlayers ?: fb?.let {
                MultiviewQualityProfile.maxPlayersFor(cap, it.level)
            } ?: cap.maxPlayers
            
            val activeCount = slots.count { it != null }
            // Re-initialising an occupied slot is always allowed because it replaces itself. With
            // allowed 2 and slots 0 and 1 occupied, initSlot(2) is refused while initSlot(1)
            // proceeds.
            if (slots[slot] != null || activeCount < allowedCount) {
                // This runs before the role is chosen. If this slot was MAIN and others exist,
                // destroying it promotes the lowest occupied slot, so the new controller here
                // starts as PREVIEW.
                destroySlotInternal(slot)
                
                // First slot initialized becomes active (Main), others preview
                val role = if (activeSlot == -1) MultiviewPlayerRole.MAIN else MultiviewPlayerRole.PREVIEW
                if (role == MultiviewPlayerRole.MAIN) {
                    activeSlot = slot
                }

                // Store URLs for later role switches
                slotMainUrl[slot] = url
                slotPreviewUrl[slot] = if (previewUrl != null && previewUrl.isNotBlank() && previewUrl != url) previewUrl else null
                
                val controller = if (multiviewEngine == ENGINE_VLC) {
                    MultiviewVlcSlot.create(
                        manager = this,
                        activity = activity,
                        slotIndex = slot,
                        overlay = overlay,
                        webEngine = webEngine,
                        role = role
                    )
                } else {
                    // Hand this slot a hardware decoder only if the probed budget
                    // hasn't been used up; otherwise it decodes in software.
                    var hwInUse = 0
                    // The slot being initialised was just destroyed, so its own flag is already
                    // false. With a budget of 2 and slots 0 and 1 on hardware, slot 2 gets
                    // software.
                    for (i in 0 until MAX_SLOTS) if (slots[i] != null && slotUsesHardware[i]) hwInUse++
                    val useSoftware = hwInUse >= hwDecoderBudget
                    slotUsesHardware[slot] = !useSoftware
                    MultiviewExoSlot.create(
                        activity = activity,
                        slotIndex = slot,
                        overlay = overlay,
                        webEngine = webEngine,
                        capability = cap,
                        perfSink = monitor,
                        logger = logger,
                        role = role,
                        memoryPressure = monitor.isUnderMemoryPressure,
                        preferSoftwareDecoder = useSoftware,
                        onSwitchedToSoftware = { failedSlot -> onSlotSwitchedToSoftware(failedSlot) }
                    )
                }
                slots[slot] = controller
                // The layout is applied before init so the controller starts at its on-screen
                // position.
                pendingLayout[slot]?.let { l ->
                    controller.setLayoutFromWebCoords(l[0], l[1], l[2], l[3], l[4], l[5])
                }

                // Start with the source that matches the slot's role
                val initialSource = sourceForRole(slot, role) ?: url
                controller.init(initialSource, startMs)
                // The profile is applied after init, using the current fallback level and memory
                // pressure.
                controller.applyProfile(role, fb?.level ?: MultiviewFallbackLevel.NORMAL, monitor.isUnderMemoryPressure)
            } else {
                // The level does not change on a refusal, so the same level is logged as both
                // before and after.
                logger.fallback(
                    fb?.level ?: MultiviewFallbackLevel.NORMAL,
                    fb?.level ?: MultiviewFallbackLevel.NORMAL,
                    "refused slot $slot: at capacity ($allowedCount)"
                )
                webEngine?.multiviewFallback(
                    (fb?.level ?: MultiviewFallbackLevel.NORMAL).name, allowedCount, slot,
                    safeString(R.string.multiview_reduced_views)
                )
            }
        }
    }

    /**
     * Promotes the given slot to MAIN and the previously active slot to PREVIEW.
     */
    fun setActiveSlot(slot: Int) {
        if (slot !in 0 until MAX_SLOTS) return
        activity.runOnUiThread {
            val target = slots[slot] ?: return@runOnUiThread
            // Does nothing if the target slot is empty or already MAIN, so repeated calls send no
            // change notice to the web side.
            if (activeSlot == slot) return@runOnUiThread

            val level = fallback?.level ?: MultiviewFallbackLevel.NORMAL
            val memPressure = monitor.isUnderMemoryPressure

            // 1. Demote previous active → PREVIEW
            val prevActive = activeSlot
            // prevActive is -1 when no slot was MAIN. That case skips the demotion, and
            // switchSourceForRole returns early for it.
            if (prevActive in 0 until MAX_SLOTS) {
                slots[prevActive]?.applyProfile(MultiviewPlayerRole.PREVIEW, level, memPressure)
            }

            // 2. Promote new slot → MAIN
            activeSlot = slot
            target.applyProfile(MultiviewPlayerRole.MAIN, level, memPressure)

            // 3. Swap source URLs: previous active → preview URL, new active → main URL
            switchSourceForRole(prevActive, MultiviewPlayerRole.PREVIEW)
            switchSourceForRole(slot, MultiviewPlayerRole.MAIN)

            webEngine?.multiviewActiveSlotChanged(slot)
        }
    }

    /**
     * Returns the source URL that should be used for a given role.
     * MAIN always uses the main URL. PREVIEW uses the preview URL
     * if available, otherwise falls back to the main URL.
     */
    private fun sourceForRole(slot: Int, role: MultiviewPlayerRole): String? {
        // Null only when the slot has no stored main URL, which is the case for empty slots.
        val mainUrl = slotMainUrl[slot] ?: return null
        val previewUrl = slotPreviewUrl[slot]
        
        // Preview role prefers the preview URL
        return if (role == MultiviewPlayerRole.PREVIEW && previewUrl != null) {
            previewUrl
        } else {
            mainUrl
        }
    }

    private fun switchSourceForRole(slot: Int, role: MultiviewPlayerRole) {
        if (slot !in 0 until MAX_SLOTS) return
        // Only attempt to switch if we have a specific preview URL that differs from main
        if (slotPreviewUrl[slot] == null) return
        
        val source = sourceForRole(slot, role) ?: return
        slots[slot]?.switchSource(source)
    }

    /**
     * Out-of-range indexes and empty slots are ignored silently.
     */
    fun playSlot(slot: Int) { if (slot !in 0 until MAX_SLOTS) return; activity.runOnUiThread { slots[slot]?.play() } }
    fun pauseSlot(slot: Int) { if (slot !in 0 until MAX_SLOTS) return; activity.runOnUiThread { slots[slot]?.pause() } }
    fun seekSlot(slot: Int, ms: Long) { if (slot !in 0 until MAX_SLOTS) return; activity.runOnUiThread { slots[slot]?.seekTo(ms) } }
    fun setVolumeSlot(slot: Int, volume: Float) { if (slot !in 0 until MAX_SLOTS) return; activity.runOnUiThread { slots[slot]?.setVolume(volume) } }

    /**
     * Unlike a re-init, an explicit destroy also forgets the slot's stored layout.
     */
    fun destroySlot(slot: Int) {
        if (slot !in 0 until MAX_SLOTS) return
        activity.runOnUiThread { destroySlotInternal(slot); pendingLayout[slot] = null }
    }

    /**
     * Exo hardware-budget feedback: the given slot's hardware decoder died and it
     * silently switched to software. Release that hardware allocation and lower the
     * budget for the remaining slots of this session. Runs on the UI thread.
     */
    private fun onSlotSwitchedToSoftware(slot: Int) {
        activity.runOnUiThread {
            // Ignores slots already marked software, such as a destroyed slot or a repeated
            // report.
            if (!slotUsesHardware[slot]) return@runOnUiThread
            slotUsesHardware[slot] = false
            var hwInUse = 0
            // Example: with a budget of 3 and three hardware slots, one failure leaves 2 in use,
            // so the budget drops to 2. If every hardware slot fails, the count is 0 and the
            // budget stays at the floor of 1.
            for (i in 0 until MAX_SLOTS) if (slotUsesHardware[i]) hwInUse++
            if (hwInUse < hwDecoderBudget) {
                // Never assign hardware again this session beyond what still lives.
                val lowered = maxOf(1, hwInUse)
                hwDecoderBudget = lowered
                logger.decoderBudget(lowered, "learned from slot $slot hardware failure")
            }
        }
    }

    /**
     * When the MAIN slot is removed, the lowest-index remaining slot is promoted, gets the MAIN
     * profile and main URL, and the web side is told. If none remain, activeSlot becomes -1.
     */
    private fun destroySlotInternal(slot: Int) {
        slots[slot]?.destroy()
        slots[slot] = null
        slotUsesHardware[slot] = false
        slotMainUrl[slot] = null
        slotPreviewUrl[slot] = null
        if (activeSlot == slot) {
            activeSlot = slots.indexOfFirst { it != null }
            if (activeSlot != -1) {
                slots[activeSlot]?.applyProfile(MultiviewPlayerRole.MAIN, fallback?.level ?: MultiviewFallbackLevel.NORMAL, monitor.isUnderMemoryPressure)
                switchSourceForRole(activeSlot, MultiviewPlayerRole.MAIN)
                webEngine?.multiviewActiveSlotChanged(activeSlot)
            }
        }
    }

    /**
     * These read the slot array directly, without posting to the UI thread. Empty or out-of-range
     * slots report false or 0.
     */
    fun isPlayingSlot(slot: Int): Boolean =
        if (slot in 0 until MAX_SLOTS) slots[slot]?.isPlaying() == true else false
    fun getDurationSlot(slot: Int): Long =
        if (slot in 0 until MAX_SLOTS) slots[slot]?.duration ?: 0L else 0L
    fun getPositionSlot(slot: Int): Long =
        if (slot in 0 until MAX_SLOTS) slots[slot]?.position ?: 0L else 0L

    override fun onDegraded(
        signal: MultiviewPerformanceMonitor.DegradeSignal,
        snapshot: MultiviewPerformanceMonitor.Snapshot
    ) {
        activity.runOnUiThread {
            // The fallback controller turns the signal into a decision, and a null result leaves
            // everything unchanged.
            fallback?.onDegrade(signal)?.let { applyFallbackDecision(it) }
        }
    }

    override fun onHealthy(snapshot: MultiviewPerformanceMonitor.Snapshot) {
        activity.runOnUiThread {
            fallback?.onHealthy()?.let { applyFallbackDecision(it) }
        }
    }

    override fun onMemoryPressureChanged(underPressure: Boolean) {
        // The flag itself is not stored. Each profile re-reads monitor.isUnderMemoryPressure.
        activity.runOnUiThread { reapplyAllProfiles() }
    }

    /**
     * Quality-only actions just reapply profiles. A forced player count blocks removing slots but
     * still reapplies profiles. A non-empty user message is toasted whichever branch ran,
     * including suppressed ones.
     */
    private fun applyFallbackDecision(decision: MultiviewFallbackController.Decision) {
        when (decision.action) {
            MultiviewFallbackController.Action.DOWNGRADE_PREVIEW,
            MultiviewFallbackController.Action.DOWNGRADE_MAIN,
            MultiviewFallbackController.Action.RECOVER_QUALITY -> reapplyAllProfiles()
            MultiviewFallbackController.Action.DROP_PLAYER -> {
                if (forcedMaxPlayers != null) {
                    logger.fallback(decision.level, decision.level, "DROP_PLAYER suppressed: player count forced to $forcedMaxPlayers")
                    reapplyAllProfiles()
                    return
                }
                val dropped = dropOnePreview()
                reapplyAllProfiles()
                // dropped is -1 when no PREVIEW slot existed to remove.
                webEngine?.multiviewFallback(
                    decision.level.name, decision.maxPlayers, dropped, decision.userMessage ?: ""
                )
            }
            MultiviewFallbackController.Action.DISABLE_MULTIVIEW -> {
                if (forcedMaxPlayers != null) {
                    logger.fallback(decision.level, decision.level, "DISABLE_MULTIVIEW suppressed: player count forced to $forcedMaxPlayers")
                    reapplyAllProfiles()
                    return
                }
                disableToSingle()
                webEngine?.multiviewFallback(
                    decision.level.name, decision.maxPlayers, -1, decision.userMessage ?: ""
                )
            }
            MultiviewFallbackController.Action.NONE -> {}
        }
        decision.userMessage?.let { if (it.isNotEmpty()) toastUser(it) }
    }

    private fun reapplyAllProfiles() {
        val level = fallback?.level ?: MultiviewFallbackLevel.NORMAL
        val mem = monitor.isUnderMemoryPressure
        for (i in 0 until MAX_SLOTS) {
            slots[i]?.apply {
                // Roles come from activeSlot, so every occupied slot other than MAIN is profiled
                // as PREVIEW.
                val role = if (i == activeSlot) MultiviewPlayerRole.MAIN else MultiviewPlayerRole.PREVIEW
                applyProfile(role, level, mem)
            }
        }
    }

    /**
     * Searches from the highest index down and skips MAIN. With MAIN in 0 and slots 0, 1 and 3
     * occupied, slot 3 is dropped and 3 returned. If there is nothing to drop, -1 is returned.
     */
    private fun dropOnePreview(): Int {
        for (i in MAX_SLOTS - 1 downTo 0) {
            if (i == activeSlot) continue
            if (slots[i] != null) {
                destroySlotInternal(i)
                pendingLayout[i] = null
                return i
            }
        }
        return -1
    }

    /**
     * Keeps only the MAIN slot. When activeSlot is -1, every occupied slot is destroyed.
     */
    private fun disableToSingle() {
        for (i in 0 until MAX_SLOTS) {
            if (i != activeSlot && slots[i] != null) {
                destroySlotInternal(i)
                pendingLayout[i] = null
            }
        }
    }

    private fun toastUser(message: String) {
        // Toast failures are swallowed so a fallback decision never fails on user messaging.
        try { Device(activity).toastLong(message) } catch (_: Exception) {}
    }

    /**
     * The instance is created lazily on first retain. Each retain must be paired with one
     * releaseSharedLibVlc, or the native instance is released too early or never.
     */
    fun retainSharedLibVlc(): LibVLC {
        if (sharedLibVLC == null) {
            sharedLibVLC = LibVLC(activity.applicationContext, libVlcOptions())
        }
        libVlcRefCount++
        return sharedLibVLC!!
    }

    fun releaseSharedLibVlc() {
        libVlcRefCount--
        if (libVlcRefCount <= 0) {
            // Clamped to zero so extra releases cannot push the count negative and delay a later
            // release.
            libVlcRefCount = 0
            sharedLibVLC?.release()
            sharedLibVLC = null
        }
    }

    companion object {
        const val MAX_SLOTS = 4
        const val ENGINE_EXO = "EXO"
        const val ENGINE_VLC = "VLC"

        /**
         * Shared by all VLC slots. These options turn off libVLC hardware decoding, cap adaptive
         * streams at 360 lines and use 1500 ms of network and live caching.
         */
        fun libVlcOptions(): ArrayList<String> = arrayListOf(
            "--drop-late-frames", "--skip-frames", "--avcodec-hw=none",
            "--avcodec-dr", "--avcodec-threads=2", "--network-caching=1500",
            "--live-caching=1500", "--http-reconnect", "--preferred-resolution=360",
            "--adaptive-maxheight=360", "--adaptive-logic=rate", "--rtsp-tcp"
        )
    }
}
