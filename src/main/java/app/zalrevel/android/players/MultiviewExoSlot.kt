package app.zalrevel.android.players

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewSlotController
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.players.multiview.BufferProfile
import app.zalrevel.android.players.multiview.MultiviewAnalyticsLogger
import app.zalrevel.android.players.multiview.MultiviewCapability
import app.zalrevel.android.players.multiview.MultiviewFallbackLevel
import app.zalrevel.android.players.multiview.MultiviewPlayerRole
import app.zalrevel.android.players.multiview.MultiviewQualityProfile
import app.zalrevel.android.players.multiview.SlotPerformanceSink

/**
 * Androidx Media3 ExoPlayer implementation of [MultiviewSlotController].
 *
 * Responsibility scope:
 *   1. ExoPlayer construction with a [DefaultRenderersFactory] tuned for
 *      multiview: hardware-preferred decoders + software fallback.
 *   2. TrackSelector parameters that gate MAIN vs PREVIEW quality.
 *   3. Listener that bridges player events into [WebEngine]'s
 *      `multiview*` callbacks.
 *   4. [SlotPerformanceSink] reporting for frame drops, buffering stalls,
 *      first frames and errors.
 *   5. Diagnostic logging via [MultiviewAnalyticsLogger]: decoder
 *      init, input format, video size, errors.
 *   6. Recovery: immediate re-prepare on ERROR_CODE_BEHIND_LIVE_WINDOW,
 *      a one-shot SOFTWARE rebuild on decoder failures, and bounded
 *      delayed retries otherwise.
 *
 * The PlayerView's own controller is disabled (see [create]).
 */
class MultiviewExoSlot private constructor(
    private val activity: Activity,
    override val slotIndex: Int,
    private val playerView: PlayerView,
    private val overlay: FrameLayout,
    private val webEngine: WebEngine?,
    private val capability: MultiviewCapability,
    private val perfSink: SlotPerformanceSink?,
    private val logger: MultiviewAnalyticsLogger,
    private var role: MultiviewPlayerRole,
    // RAM pressure latched at construction: the buffer policy is fixed for
    // the slot's lifetime.
    private val memoryPressureAtBuild: Boolean,
    initialPreferSoftwareDecoder: Boolean,
    // Fired when a decoder failure switches this slot to software decoders.
    private val onSwitchedToSoftware: ((Int) -> Unit)?,
) : MultiviewSlotController {

    /**
     * Runs on the main looper, the same thread that runOnUiThread uses, so delayed recovery
     * retries and time ticks touch the player on the thread where it was built.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the one active one-second tick so that stopTimeUpdates can remove it. startTimeUpdates
     * replaces it each time.
     */
    private var timeRunnable: Runnable? = null
    /**
     * Null until the first init and again after destroy. Each public control uses a safe call, so
     * those calls do nothing while it is null.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Created and replaced together with the player in buildPlayer. applyProfile returns early
     * while it is null.
     */
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Read by switchSource to ignore repeat URLs and by rebuildPlayer to reload the same stream
     * after a decoder switch.
     */
    private var lastUrl: String? = null
    /**
     * The level the caller asked for. It reaches the player only while the role is MAIN, so a
     * preview keeps it for a later promotion.
     */
    private var desiredVolume: Float = 1.0f
    /**
     * Counts delayed retries in maybeRecover, up to MAX_RECOVERY_ATTEMPTS. A first rendered frame
     * or a switchSource sets it back to 0.
     */
    private var recoveryAttempts: Int = 0
    /**
     * Separates a mid-playback stall from the buffering at start. buildPlayer and switchSource
     * clear it, and STATE_READY sets it.
     */
    private var reachedReadyOnce: Boolean = false
    /**
     * Set by applyProfile and reused by init and rebuildPlayer, so a rebuilt player gets the same
     * quality caps.
     */
    private var currentFallback: MultiviewFallbackLevel = MultiviewFallbackLevel.NORMAL

    /** When true the next player build prefers software decoders. */
    private var preferSoftwareDecoder: Boolean = initialPreferSoftwareDecoder

    override val currentRole: MultiviewPlayerRole get() = role

    /**
     * Builds the player only on the first call; later calls load the new item into the same
     * player. startMs is multiplied by 1000 before it becomes ExoPlayer's millisecond start
     * position, the same factor that duration and position divide out (90 becomes 90000 ms).
     */
    override fun init(url: String, startMs: Long) {
        activity.runOnUiThread {
            try {
                lastUrl = url
                if (exoPlayer == null) {
                    buildPlayer()
                }
                val item = MediaItem.fromUri(Uri.parse(url))
                exoPlayer?.setMediaItem(item, startMs * 1000)
                exoPlayer?.prepare()
                exoPlayer?.play()
                // Runs after prepare so the track-selector caps and the role's volume reach the
                // player just built. Role and fallback come from any applyProfile call made before
                // init.
                applyProfile(role, currentFallback, memoryPressureAtBuild)
            } catch (e: Exception) {
                // -1 marks an exception thrown by this call itself, as opposed to a
                // PlaybackException code from the listener.
                webEngine?.multiviewPlayerError(slotIndex, -1, "init", e.message ?: "")
            }
        }
    }

    override fun switchSource(url: String) {
        activity.runOnUiThread {
            // Loading the same URL again is skipped, so playback is not restarted.
            if (url == lastUrl) return@runOnUiThread
            // Before init there is no player, so the call is dropped and lastUrl is left
            // unchanged.
            val player = exoPlayer ?: return@runOnUiThread
            try {
                lastUrl = url
                // A new source gets the full retry budget, and its start-up buffering is not
                // counted as a stall.
                recoveryAttempts = 0
                reachedReadyOnce = false
                // No start position is given, so the new item plays from its default position.
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                player.prepare()
                player.play()
            } catch (e: Exception) {
                webEngine?.multiviewPlayerError(slotIndex, -1, "switchSource", e.message ?: "")
            }
        }
    }

    /** Builds the ExoPlayer instance + binds it to the PlayerView. */
    private fun buildPlayer() {
        // A new player starts with buffering at start, which must not be reported as a stall.
        reachedReadyOnce = false
        val renderersFactory = DefaultRenderersFactory(activity).apply {
            // HW + SW (decoder policy is applied explicitly below).
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            // Let Media3 fall back to another decoder if the initial one
            // fails to initialise.
            setEnableDecoderFallback(true)
            // preferSoftwareDecoder is read only here, so changing it takes effect only when
            // buildPlayer runs again through rebuildPlayer.
            setMediaCodecSelector(
                if (preferSoftwareDecoder) softwarePreferringSelector()
                else hardwarePreferringSelector(),
            )
        }

        // DefaultHttpDataSource follows cross-protocol HTTP -> HTTPS and
        // HTTPS -> HTTP redirects.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        // DefaultDataSource serves http(s) URIs through httpFactory and handles local schemes such
        // as file and content itself.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(activity.applicationContext, httpFactory),
        )

        // Each build gets a new selector; the field lets applyProfile change its parameters later.
        val selector = DefaultTrackSelector(activity)
        trackSelector = selector

        // Buffer sizes come from capability, the role at build time and the pressure latched at
        // construction. Later role changes through applyProfile do not change them until the
        // player is rebuilt.
        val loadControl = buildLoadControl(MultiviewQualityProfile.bufferProfile(capability, role, memoryPressureAtBuild))

        exoPlayer = ExoPlayer.Builder(activity)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .build()

        // Attaches the new player to the view. The same listener instances are removed by
        // rebuildPlayer and destroy before release.
        playerView.player = exoPlayer
        exoPlayer?.addListener(webListener)
        exoPlayer?.addAnalyticsListener(analyticsListener)
    }

    private fun buildLoadControl(buffer: BufferProfile): DefaultLoadControl {
        // With time prioritised, the buffer durations from the profile take precedence over the
        // load control's byte-size target.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                buffer.minBufferMs,
                buffer.maxBufferMs,
                buffer.bufferForPlaybackMs,
                buffer.bufferForPlaybackAfterRebufferMs,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * Role and fallback are stored before the null checks, so a call made before init still takes
     * effect when init builds the player.
     */
    override fun applyProfile(
        role: MultiviewPlayerRole,
        fallbackLevel: MultiviewFallbackLevel,
        memoryPressure: Boolean,
    ) {
        this.role = role
        this.currentFallback = fallbackLevel
        val player = exoPlayer ?: return
        val selector = trackSelector ?: return

        // Only MAIN gets mainQuality and keeps audio, subtitles, metadata and volume; every other
        // role is treated as a preview.
        val isMain = role == MultiviewPlayerRole.MAIN
        val quality = if (isMain)
            MultiviewQualityProfile.mainQuality(capability, fallbackLevel)
        else
            MultiviewQualityProfile.previewQuality(capability, fallbackLevel)

        // Audio and text are disabled only for a preview whose capability turns them off. Passing
        // false re-enables them when the slot is promoted to MAIN.
        val disableAudio = !isMain && !capability.previewAudioEnabled
        val disableSub = !isMain && !capability.subtitlesEnabledForPreview

        // buildUponParameters keeps every selector setting not named here and changes only the
        // size, bitrate and track-type switches.
        val params = selector.buildUponParameters()
            .setMaxVideoSize(quality.maxWidth, quality.maxHeight)
            .setMaxVideoBitrate(quality.maxBitrate)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, disableAudio)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disableSub)
            .setTrackTypeDisabled(C.TRACK_TYPE_METADATA, !isMain) // previews skip metadata tracks
            .build()
        // Setting parameters on the selector makes the running player select its tracks again, so
        // the caps apply without a re-prepare.
        selector.setParameters(params)

        // Mute / unmute is the cheap version of "disable audio" and is what the
        // user actually hears — keep both in sync.
        player.volume = if (isMain) desiredVolume else 0f

        // The last argument tells the logger whether the slot is being treated as a preview.
        logger.roleApplied(slotIndex, role, quality, !isMain)
    }

    // ──────────────── listener wiring ────────────────

    private val webListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Marks that playback has started, so later BUFFERING states count as stalls.
            if (state == Player.STATE_READY) reachedReadyOnce = true
            if (state == Player.STATE_ENDED) {
                webEngine?.multiviewStreamEnded(slotIndex)
            }
            if (state == Player.STATE_BUFFERING) {
                // Only treat as a "stall" once we've already played once —
                // initial-start buffering is expected, not a freeze.
                if (reachedReadyOnce) perfSink?.onBuffering(slotIndex)
                // Reports the player's buffered percentage and its raw currentPosition, which is
                // not divided as in the position getter.
                exoPlayer?.let { p ->
                    webEngine?.multiviewBuffering(slotIndex, p.bufferedPercentage, p.currentPosition)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            webEngine?.multiviewIsPlayingChanged(slotIndex, isPlaying)
            // Ticks run only while playing; a pause or end of play cancels the pending tick.
            if (isPlaying) startTimeUpdates() else stopTimeUpdates()
        }

        override fun onTracksChanged(tracks: Tracks) {
            webEngine?.multiviewTracksDetected(slotIndex)
        }

        override fun onPlayerError(error: PlaybackException) {
            // The numeric error code is also sent in string form as the label argument.
            webEngine?.multiviewPlayerError(slotIndex, error.errorCode, error.errorCode.toString(), error.message ?: "")
            // The web side is told about the error before any recovery starts.
            maybeRecover(error)
        }

        override fun onRenderedFirstFrame() {
            // A rendered frame proves the stream works, so a later failure again gets the full
            // three delayed retries.
            recoveryAttempts = 0
            webEngine?.multiviewVout(slotIndex)
        }
    }

    /**
     * Feeds perfSink and the diagnostic logger only; it changes no player state.
     */
    private val analyticsListener = object : AnalyticsListener {
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            perfSink?.onDroppedFrames(slotIndex, droppedFrames)
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            // Hardware acceleration is derived from the decoder name prefix.
            logger.decoderInitialized(slotIndex, decoderName, isLikelyHardware(decoderName))
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            logger.audioDecoderInitialized(slotIndex, decoderName)
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // Unset bitrate and frame rate, marked by NO_VALUE, are both sent to the logger as -1.
            val kbps = if (format.bitrate != Format.NO_VALUE) format.bitrate else -1
            val fps = if (format.frameRate != Format.NO_VALUE.toFloat()) format.frameRate else -1f
            logger.inputFormat(slotIndex, format.codecs, format.width, format.height, kbps, fps)
        }

        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            logger.videoSize(slotIndex, videoSize.width, videoSize.height)
        }

        // The web side learns of the first frame through webListener. This callback only feeds
        // perfSink.
        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            renderTimeMs: Long,
        ) {
            perfSink?.onFirstFrame(slotIndex)
        }

        // The same error also reaches webListener.onPlayerError. This one only counts and logs it,
        // and recovery is started only from webListener.
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            perfSink?.onPlayerError(slotIndex)
            logger.playerError(slotIndex, error.errorCode, error.message ?: "")
        }
    }

    // ──────────────── recovery ────────────────

    private fun maybeRecover(error: PlaybackException) {
        val player = exoPlayer ?: return
        // Falling behind the live window re-prepares at the default position at once and uses none
        // of the retry budget.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            player.play()
            return
        }
        // Decoder failure: one-shot SOFTWARE rebuild.
        if (isDecoderFailure(error.errorCode) && !preferSoftwareDecoder) {
            preferSoftwareDecoder = true
            logger.decodeModeSwitched(
                slotIndex,
                "SOFTWARE (CPU)",
                "decoder error ${error.errorCode}",
            )
            // The callback runs before the rebuild, with this slot's index.
            onSwitchedToSoftware?.invoke(slotIndex)
            rebuildPlayer()
            return
        }
        // Otherwise (including decoder failures already on software) a
        // bounded, increasingly delayed prepare() retry.
        if (recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) return
        // The delay grows with the count: attempts 1, 2 and 3 wait 1500, 3000 and 4500 ms. A
        // fourth error before any frame renders gets no retry.
        recoveryAttempts++
        handler.postDelayed({
            // exoPlayer is read when the retry runs, so a player rebuilt in the meantime is the
            // one retried, and a null player means nothing runs.
            exoPlayer?.let { p ->
                p.seekToDefaultPosition()
                p.prepare()
                p.play()
            }
        }, RECOVERY_DELAY_MS * recoveryAttempts)
    }

    /**
     * Tears down and rebuilds the ExoPlayer (honouring [preferSoftwareDecoder])
     * against the last URL, then re-applies the role's track-selector profile.
     */
    private fun rebuildPlayer() {
        // If no URL has been loaded, no rebuild happens.
        val url = lastUrl ?: return
        try {
            // Listeners are removed before release so that the old player cannot send more events
            // into this slot.
            exoPlayer?.removeListener(webListener)
            exoPlayer?.removeAnalyticsListener(analyticsListener)
            exoPlayer?.release()
        } catch (_: Exception) {}
        exoPlayer = null
        trackSelector = null
        // buildPlayer uses the new decoder preference, creates a new selector and binds the new
        // player to the same PlayerView.
        buildPlayer()
        // No start position is given, so the stream starts again from its default position.
        exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        exoPlayer?.prepare()
        exoPlayer?.play()
        // The new selector starts with default parameters, so the role's caps and volume must be
        // applied again.
        applyProfile(role, currentFallback, memoryPressureAtBuild)
    }

    private fun startTimeUpdates() {
        // Any earlier chain is cancelled first, so at most one tick is ever scheduled.
        stopTimeUpdates()
        val r = object : Runnable {
            override fun run() {
                val p = exoPlayer ?: return
                // The chain ends itself once the player is gone or has stopped playing.
                if (!p.isPlaying) return
                webEngine?.multiviewAndroidPlayerTimeUpdate(slotIndex)
                // The same Runnable posts itself again, giving one update per second.
                handler.postDelayed(this, 1000L)
            }
        }
        timeRunnable = r
        handler.postDelayed(r, 1000L)
    }

    private fun stopTimeUpdates() {
        timeRunnable?.let { handler.removeCallbacks(it) }
        timeRunnable = null
    }

    // ──────────────── lifecycle ────────────────

    override fun destroy() {
        // After this the player is released and exoPlayer is null, so play, pause, seek and the
        // getters do nothing or return 0/false.
        activity.runOnUiThread {
            stopTimeUpdates()
            try {
                exoPlayer?.removeListener(webListener)
                exoPlayer?.removeAnalyticsListener(analyticsListener)
                exoPlayer?.release()
            } catch (_: Exception) {}
            exoPlayer = null
            trackSelector = null
            playerView.player = null
            // Removes the view that create added to the overlay.
            overlay.removeView(playerView)
        }
    }

    /**
     * Scales the web page's coordinates to screen pixels, with separate scales for x and y. With a
     * 1920x1080 page on a 3840x2160 screen both scales are 2, so w=640 h=360 x=100 y=50 gives a
     * 1280x720 view at (200,100). toInt truncates fractions.
     */
    override fun setLayoutFromWebCoords(w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int) {
        activity.runOnUiThread {
            val screenW = Device(activity).getScreenWidth()
            val screenH = Device(activity).getScreenHeight()
            val scaleX = screenW.toDouble() / webW
            val scaleY = screenH.toDouble() / webH
            val params = FrameLayout.LayoutParams((w * scaleX).toInt(), (h * scaleY).toInt())
            params.leftMargin = (x * scaleX).toInt()
            params.topMargin = (y * scaleY).toInt()
            playerView.layoutParams = params
        }
    }

    override fun play() { exoPlayer?.play() }
    override fun pause() { exoPlayer?.pause() }
    /**
     * Uses the same factor of 1000 as init, so 30 becomes 30000 ms.
     */
    override fun seekTo(ms: Long) { exoPlayer?.seekTo(ms * 1000) }
    override fun setVolume(v: Float) {
        desiredVolume = v
        // Honour the role-level mute first — if we're a preview, the
        // applyProfile call will sync the actual ExoPlayer volume to 0;
        // calling setVolume() while muted just stores the user's desired
        // master level for when the role is promoted back to MAIN.
        if (role == MultiviewPlayerRole.MAIN) exoPlayer?.volume = v
    }

    override fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false
    /**
     * An unknown duration is negative (C.TIME_UNSET) and is returned as 0. Other values are
     * divided by 1000, so 125500 becomes 125.
     */
    override val duration: Long get() {
        val d = exoPlayer?.duration ?: 0L
        return if (d < 0) 0 else d / 1000
    }
    override val position: Long get() {
        // Same scaling as duration: 61999 becomes 61, and a negative value becomes 0.
        val p = exoPlayer?.currentPosition ?: 0L
        return if (p < 0) 0 else p / 1000
    }

    // ──────────────── decoder selection ────────────────
    //
    // Hardware-first / software-fallback: on Q+ hardware decoders are moved
    // ahead of the others; on older devices the platform order is kept.
    private fun hardwarePreferringSelector(): MediaCodecSelector =
        MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            val infos = MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            // Stable partition — hardware first, then software fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // sortedByDescending is stable, so hardware entries move ahead of software ones
                // and each group keeps the platform's order.
                infos.sortedByDescending { it.hardwareAccelerated }
            } else {
                // Before Q the hardwareAccelerated flag is not used, so the list is returned as
                // the platform gave it.
                infos
            }
        }

    /** Force software decoders ahead of hardware (decode-failure fallback). */
    private fun softwarePreferringSelector(): MediaCodecSelector =
        MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            val infos = MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // false sorts before true, so software decoders come first and each group keeps
                // its original order.
                infos.sortedBy { it.hardwareAccelerated }
            } else {
                // Pre-Q: the Google software decoders are recognised by name prefix.
                infos.sortedByDescending { info ->
                    val n = info.name.lowercase()
                    // Names with either prefix sort first. All others keep their original relative
                    // order after them.
                    n.startsWith("omx.google.") || n.startsWith("c2.android.")
                }
            }
        }

    /** Heuristic: HW decoders on Android don't start with the Google-SW
     *  prefixes. Used by the diagnostic logger only. */
    private fun isLikelyHardware(decoderName: String): Boolean? {
        // Matching ignores case, and the software prefixes are checked before the broader omx./c2.
        // ones that would also match them. "c2.android.avc.decoder" gives false,
        // "c2.example.avc.decoder" gives true and "ffmpeg.h264" gives null.
        val lower = decoderName.lowercase()
        return when {
            lower.startsWith("omx.google.") -> false
            lower.startsWith("c2.android.") -> false
            lower.startsWith("omx.") -> true
            lower.startsWith("c2.") -> true
            else -> null // unknown prefix
        }
    }

    // Decoder-related PlaybackException codes that trigger the software fallback.
    private fun isDecoderFailure(code: Int): Boolean = when (code) {
        // Only these four codes lead to the software rebuild. Any other code goes to the delayed
        // retries.
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> true
        else -> false
    }

    // ──────────────── companion / factory ────────────────

    companion object {
        /**
         * Together with RECOVERY_DELAY_MS this limits waiting before one frame renders to 1.5 + 3
         * + 4.5 = 9 seconds in total.
         */
        private const val MAX_RECOVERY_ATTEMPTS = 3
        private const val RECOVERY_DELAY_MS = 1500L

        /**
         * Creates and attaches the view and the slot but builds no player. The player is built on
         * the first init.
         */
        fun create(
            activity: Activity,
            slotIndex: Int,
            overlay: FrameLayout,
            webEngine: WebEngine?,
            capability: MultiviewCapability,
            perfSink: SlotPerformanceSink?,
            logger: MultiviewAnalyticsLogger,
            role: MultiviewPlayerRole,
            memoryPressure: Boolean,
            preferSoftwareDecoder: Boolean = false,
            onSwitchedToSoftware: ((Int) -> Unit)? = null,
        ): MultiviewSlotController {
            val pv = PlayerView(activity).apply {
                // Without a controller the view shows no playback UI of its own; play, pause and
                // seek come only through this interface.
                useController = false
            }

            // The view starts at zero size and gets its size and position only when
            // setLayoutFromWebCoords is called.
            val params = FrameLayout.LayoutParams(0, 0)
            overlay.addView(pv, params)

            // A slot that starts on software decoders is logged at once, because maybeRecover will
            // never log a switch for it.
            if (preferSoftwareDecoder) {
                logger.decodeModeSwitched(slotIndex, "SOFTWARE (CPU)", "hardware decoder budget exhausted")
            }

            // The latched memory pressure and the starting decoder preference are passed on, and
            // the decoder preference becomes preferSoftwareDecoder.
            return MultiviewExoSlot(
                activity, slotIndex, pv, overlay, webEngine,
                capability, perfSink, logger, role, memoryPressure, preferSoftwareDecoder, onSwitchedToSoftware,
            )
        }
    }
}
