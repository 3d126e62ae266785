/*
 * Runs one LibVLC player inside a multiview overlay, placed over a web page, and reports its
 * playback events back through the WebEngine callbacks. Most work is posted to the UI thread. init
 * builds a MediaPlayer on a shared LibVLC retained from the manager, attaches it to this slot's
 * video layout and starts a watchdog. TimeChanged and Vout events mark progress, while the
 * watchdog, player errors and live-stream ends call scheduleRestart, which reloads the last URL
 * after growing delays up to a cap. Only the MAIN role is audible, and destroy hands the player's
 * stop and release to a background executor before dropping the shared library.
 */
package app.zalrevel.android.players

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewManager
import app.zalrevel.android.Engine.MultiviewSlotController
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.players.multiview.MultiviewFallbackLevel
import app.zalrevel.android.players.multiview.MultiviewPlayerRole
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Implementación de MultiviewSlotController usando VLC/LibVLC.
 *
 * `destroy()` delega `stop()` y `release()` del player a LibVlcReleaseExecutor y
 * nunca libera el LibVLC compartido de forma síncrona en el caller: el
 * `MultiviewManager.releaseSharedLibVlc()` solo se ejecuta DESPUÉS del release del
 * player.
 */
class MultiviewVlcSlot private constructor(
    private val manager: MultiviewManager,
    private val activity: Activity,
    override val slotIndex: Int,
    private val wrapper: FrameLayout,
    private val vlcVideoLayout: VLCVideoLayout,
    private val overlay: FrameLayout,
    private val webEngine: WebEngine?,
    private var role: MultiviewPlayerRole,
) : MultiviewSlotController {

    companion object {
        private const val TAG = "MultiviewVlcSlot"
        /**
         * The watchdog checks every 3 s and reports a stall once 8 s pass with no progress, so a
         * stall is noticed between 8 and 11 s after the last progress mark.
         */
        private const val WATCHDOG_INTERVAL_MS = 3_000L
        private const val STALL_THRESHOLD_MS = 8_000L
        /**
         * The restart delay grows with the attempt count: 1 s, 2 s, 3 s, then 4 s. A fifth request
         * in a row is dropped with a warning until real progress resets the counter.
         */
        private const val RESTART_BASE_DELAY_MS = 1_000L
        private const val MAX_RESTART_ATTEMPTS = 4

        /**
         * Prepara el wrapper con su VLCVideoLayout, lo añade al overlay y devuelve
         * la instancia lista para `init()`.
         */
        fun create(
            manager: MultiviewManager,
            activity: Activity,
            slotIndex: Int,
            overlay: FrameLayout,
            webEngine: WebEngine?,
            role: MultiviewPlayerRole,
        ): MultiviewSlotController {
            // The wrapper starts with a zero size, so the video stays invisible until
            // setLayoutFromWebCoords gives it a real size and position.
            val wrapper = FrameLayout(activity)
            val vlcVideoLayout = VLCVideoLayout(activity)
            vlcVideoLayout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            wrapper.addView(vlcVideoLayout)
            overlay.addView(wrapper, FrameLayout.LayoutParams(0, 0))

            return MultiviewVlcSlot(
                manager = manager,
                activity = activity,
                slotIndex = slotIndex,
                wrapper = wrapper,
                vlcVideoLayout = vlcVideoLayout,
                overlay = overlay,
                webEngine = webEngine,
                role = role,
            )
        }
    }

    /**
     * This handler is bound to the main looper, so the watchdog and delayed restarts run on the
     * same thread as the runOnUiThread blocks and share these fields with them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var libVlc: LibVLC? = null
    private var vlcPlayer: MediaPlayer? = null
    private var watchdog: Runnable? = null
    /**
     * A value of -1 means no time has been seen yet, so the first TimeChanged always counts as
     * progress.
     */
    private var lastTimeMs: Long = -1
    private var lastProgressAt: Long = 0L
    private var restartAttempts = 0
    private var pendingRestart = false
    private var lastUrl: String? = null
    private var desiredVolume = 1.0f
    private var isSeeked = false
    private var userPaused = false
    /**
     * True while this slot holds one retain on the shared LibVLC. It is checked before every
     * release, so each retain is matched by one release.
     */
    private var libRetained = false

    override val currentRole: MultiviewPlayerRole
        get() = role

    override fun applyProfile(
        role: MultiviewPlayerRole,
        fallbackLevel: MultiviewFallbackLevel,
        memoryPressure: Boolean,
    ) {
        // Solo el rol MAIN suena; el resto de slots se silencian.
        this.role = role
        // Example: a desiredVolume of 0.8 gives 80 for MAIN and 0 for any other role.
        val targetVolume = if (role == MultiviewPlayerRole.MAIN) desiredVolume else 0.0f
        activity.runOnUiThread {
            vlcPlayer?.setVolume((targetVolume * 100).toInt())
        }
    }

    override fun init(url: String, startMs: Long) {
        // This flag is cleared on the calling thread before the UI block runs, so the new player's
        // Vout handler may seek to startMs once.
        isSeeked = false
        activity.runOnUiThread {
            try {
                userPaused = false
                pendingRestart = false
                restartAttempts = 0
                lastTimeMs = -1

                // Liberar decoder VLC anterior (sin suspend — non-blocking)
                vlcPlayer?.detachViews()
                vlcPlayer?.release()
                vlcPlayer = null
                // The old retain is dropped before a fresh one is taken. This keeps the count
                // balanced when init runs again on a live slot.
                if (libRetained) {
                    manager.releaseSharedLibVlc()
                    libRetained = false
                }

                // Retain el LibVLC compartido
                val v = manager.retainSharedLibVlc()
                libVlc = v
                lastUrl = url
                vlcPlayer = MediaPlayer(v)
                vlcVideoLayout.visibility = View.VISIBLE
                vlcPlayer?.attachViews(vlcVideoLayout, null, false, false)
                libRetained = true

                // Events arrive off the UI thread, so each branch re-posts to the UI thread before
                // it touches slot state or the WebEngine.
                vlcPlayer?.setEventListener { mpEvent ->
                    when (mpEvent.type) {
                        MediaPlayer.Event.TimeChanged -> {
                            activity.runOnUiThread {
                                // Only a changed time counts as progress, so repeated events with
                                // the same value during a freeze do not hold off the watchdog.
                                // Real progress also refills the restart budget.
                                if (mpEvent.timeChanged != lastTimeMs) {
                                    lastTimeMs = mpEvent.timeChanged
                                    lastProgressAt = SystemClock.elapsedRealtime()
                                    restartAttempts = 0
                                }
                            }
                        }

                        MediaPlayer.Event.Buffering -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewBuffering(slotIndex, -1, -1)
                            }
                        }

                        MediaPlayer.Event.Vout -> {
                            activity.runOnUiThread {
                                lastProgressAt = SystemClock.elapsedRealtime()
                                webEngine?.multiviewVout(slotIndex)
                                // This one-time start seek waits for video output, because the
                                // length is only known by then. The value becomes a fraction of
                                // the length: 30 against a length of 120000 gives position 0.25.
                                // While the length is still 0, a later Vout retries.
                                if (!isSeeked && startMs != 0L && vlcPlayer != null) {
                                    val totalLength = vlcPlayer!!.length
                                    if (totalLength > 0) {
                                        vlcPlayer?.position =
                                            (startMs * 1000f / totalLength.toFloat())
                                        isSeeked = true
                                    }
                                }
                            }
                        }

                        MediaPlayer.Event.EncounteredError -> {
                            activity.runOnUiThread {
                                // The error is reported with code 0, and the slot then enters the
                                // same restart path the watchdog uses.
                                webEngine?.multiviewPlayerError(
                                    slotIndex,
                                    0,
                                    "Error",
                                    "Unknown Player Error"
                                )
                                scheduleRestart("player error")
                            }
                        }

                        MediaPlayer.Event.EndReached -> {
                            activity.runOnUiThread {
                                // A length of 0 or less is treated as a live stream, which is
                                // restarted instead of being reported as ended.
                                if ((vlcPlayer?.length ?: 0L) <= 0L) {
                                    scheduleRestart("live stream end reached")
                                } else {
                                    webEngine?.multiviewStreamEnded(slotIndex)
                                }
                            }
                        }

                        MediaPlayer.Event.Playing,
                        MediaPlayer.Event.Paused -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewTracksDetected(slotIndex)
                                // Playing and Paused both report the current isPlaying value, so
                                // the web side gets true after Playing and false after Paused.
                                webEngine?.multiviewIsPlayingChanged(slotIndex, vlcPlayer?.isPlaying == true)
                            }
                        }

                        MediaPlayer.Event.PositionChanged -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewAndroidPlayerTimeUpdate(slotIndex)
                            }
                        }
                    }
                }

                vlcPlayer?.media = buildMedia(v, url)
                vlcPlayer?.play()
                startWatchdog()
            } catch (error: Exception) {
                // On failure, the retain and the player are dropped, so a failed init leaves the
                // slot holding no library reference.
                if (libRetained) {
                    manager.releaseSharedLibVlc()
                    libRetained = false
                }
                libVlc = null
                vlcPlayer?.release()
                vlcPlayer = null
                webEngine?.multiviewPlayerError(slotIndex, -1, "init", error.message ?: "")
            }
        }
    }

    override fun switchSource(url: String) {
        activity.runOnUiThread {
            // The same URL is ignored. Without a player from a successful init, the call does
            // nothing.
            if (url == lastUrl) return@runOnUiThread
            val v = libVlc ?: return@runOnUiThread
            val player = vlcPlayer ?: return@runOnUiThread
            try {
                lastUrl = url
                lastTimeMs = -1
                restartAttempts = 0
                // Resetting the progress mark gives the new source a full stall window before the
                // watchdog acts.
                lastProgressAt = SystemClock.elapsedRealtime()
                player.media = buildMedia(v, url)
                player.play()
                applyRoleVolume()
            } catch (error: Exception) {
                webEngine?.multiviewPlayerError(
                    slotIndex,
                    -1,
                    "switchSource",
                    error.message ?: ""
                )
            }
        }
    }

    private fun buildMedia(lib: LibVLC, url: String): Media {
        val media = Media(lib, Uri.parse(url))
        // The 1500 ms network cache and HTTP reconnect apply to every source, including restarts
        // and switched sources.
        media.addOption(":network-caching=1500")
        media.addOption(":http-reconnect")
        return media
    }

    /** watchdog: detecta frozen, stalled y stopped por igual. */
    private fun startWatchdog() {
        stopWatchdog()
        lastProgressAt = SystemClock.elapsedRealtime()
        val r = object : Runnable {
            override fun run() {
                // The runnable reposts itself after each check, so it keeps running until
                // stopWatchdog or destroy removes it.
                checkStall()
                handler.postDelayed(this, WATCHDOG_INTERVAL_MS)
            }
        }
        watchdog = r
        handler.postDelayed(r, WATCHDOG_INTERVAL_MS)
    }

    private fun stopWatchdog() {
        watchdog?.let { handler.removeCallbacks(it) }
        watchdog = null
    }

    private fun checkStall() {
        // No vigilar si el usuario pausó, ya hay un restart en curso, o no hay player.
        if (userPaused || pendingRestart || vlcPlayer == null) return
        val idleMs = SystemClock.elapsedRealtime() - lastProgressAt
        if (idleMs >= STALL_THRESHOLD_MS) {
            // isPlaying true with no progress means the picture froze while VLC still reports
            // playing. Otherwise the player stopped or is buffering.
            val reason = if (vlcPlayer!!.isPlaying) "frozen" else "stalled/stopped"
            scheduleRestart("$reason for ${idleMs}ms")
        }
    }

    private fun scheduleRestart(reason: String) {
        // Only one restart can wait at a time. Requests that arrive while one is queued are
        // dropped, not stacked.
        if (pendingRestart) return
        if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
            Log.w(
                TAG,
                "slot $slotIndex: giving up after $restartAttempts restarts ($reason)",
            )
            return
        }
        restartAttempts++
        pendingRestart = true
        // Example: the third attempt waits 3000 ms.
        val delay = RESTART_BASE_DELAY_MS * restartAttempts
        Log.w(
            TAG,
            "slot $slotIndex: restarting in ${delay}ms ($reason, attempt $restartAttempts/$MAX_RESTART_ATTEMPTS)",
        )
        handler.postDelayed(
            {
                // The flag is cleared before restartStream, so a failed restart leaves the
                // watchdog free to queue another attempt.
                pendingRestart = false
                restartStream()
            },
            delay,
        )
    }

    private fun restartStream() {
        // Returns quietly when destroy has already cleared the URL, player or library.
        val url = lastUrl ?: return
        val player = vlcPlayer ?: return
        val v = libVlc ?: return
        try {
            // A fresh Media replaces the stalled one instead of resuming it. The volume is
            // reapplied, and the progress mark is reset so the watchdog waits another full window.
            player.stop()
            player.media = buildMedia(v, url)
            player.play()
            applyRoleVolume()
            lastTimeMs = -1
            lastProgressAt = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            Log.w(TAG, "slot $slotIndex: restart failed: ${error.message}")
        }
    }

    private fun applyRoleVolume() {
        val targetVolume = if (role == MultiviewPlayerRole.MAIN) desiredVolume else 0.0f
        vlcPlayer?.setVolume((targetVolume * 100).toInt())
    }

    override fun destroy() {
        // Estado y vistas se limpian en el main thread; stop/release del player van
        // a LibVlcReleaseExecutor.
        activity.runOnUiThread {
            stopWatchdog()
            // Every pending runnable on this handler is removed, including a queued restart, so
            // nothing fires after teardown.
            handler.removeCallbacksAndMessages(null)
            pendingRestart = false

            // The fields are cleared before release, so event callbacks and UI calls that run
            // later find no player.
            val playerRef = vlcPlayer
            vlcPlayer = null
            libVlc = null
            val wasRetained = libRetained
            libRetained = false
            overlay.removeView(wrapper)

            if (playerRef != null) {
                try {
                    playerRef.detachViews()
                } catch (e: Exception) {
                    // ignore
                }
                // Stop and release run on the executor, away from the UI thread. The shared LibVLC
                // is released only after them, back on the UI thread, so the library outlives its
                // last player.
                LibVlcReleaseExecutor.execute {
                    try {
                        playerRef.stop()
                    } catch (e: Exception) {
                        // ignore
                    }
                    try {
                        playerRef.release()
                    } catch (e: Exception) {
                        // ignore
                    }
                    if (wasRetained) {
                        activity.runOnUiThread {
                            manager.releaseSharedLibVlc()
                        }
                    }
                }
            } else {
                // With no player there is nothing to wait for, so the retain is dropped at once.
                if (wasRetained) {
                    manager.releaseSharedLibVlc()
                }
            }
        }
    }

    override fun setLayoutFromWebCoords(
        w: Int,
        h: Int,
        x: Int,
        y: Int,
        webW: Int,
        webH: Int,
    ) {
        activity.runOnUiThread {
            // Web page pixels are mapped to screen pixels per axis. Example: a screen width of
            // 1920 and webW of 960 give scaleX 2, so x 100 becomes a left margin of 200 and w 400
            // becomes a width of 800.
            val scaleX =
                Device(activity).getScreenWidth().toDouble() / webW.toDouble()
            val scaleY =
                Device(activity).getScreenHeight().toDouble() / webH.toDouble()
            val params = FrameLayout.LayoutParams(
                (w * scaleX).toInt(), (h * scaleY).toInt()
            )
            params.leftMargin = (x * scaleX).toInt()
            params.topMargin = (y * scaleY).toInt()
            wrapper.layoutParams = params
        }
    }

    override fun play() {
        activity.runOnUiThread {
            // Resetting the progress mark gives the watchdog a full window, so the time spent
            // paused is not counted as a stall.
            userPaused = false
            lastProgressAt = SystemClock.elapsedRealtime()
            vlcPlayer?.play()
        }
    }

    override fun pause() {
        activity.runOnUiThread {
            // While userPaused is set, checkStall returns early, so a paused slot is never
            // restarted by the watchdog.
            userPaused = true
            vlcPlayer?.pause()
        }
    }

    override fun seekTo(ms: Long) {
        val p = vlcPlayer ?: return
        val length = p.length
        if (length > 0) {
            // The conversion matches the Vout seek: 45 against a length of 90000 gives position
            // 0.5. Nothing happens while the length is unknown.
            p.position = (ms * 1000f / length.toFloat())
        }
    }

    override fun setVolume(v: Float) {
        // The value is stored for every role, and non-MAIN slots stay muted. applyProfile,
        // switchSource and restarts reuse it whenever the role volume is applied.
        desiredVolume = v
        if (role == MultiviewPlayerRole.MAIN) {
            vlcPlayer?.setVolume((v * 100).toInt())
        }
    }

    override fun isPlaying(): Boolean {
        return vlcPlayer?.isPlaying == true
    }

    override val duration: Long
        get() = (vlcPlayer?.length ?: 0L) / 1_000

    override val position: Long
        get() {
            // The position is a fraction of the length: 0.5 of 120000 reports 60. An unknown
            // length reports 0.
            val length = vlcPlayer?.length ?: 0L
            return if (length <= 0) {
                0L
            } else {
                ((vlcPlayer?.position ?: 0f) * length / 1_000).toLong()
            }
        }
}
