// Stand-in for LibVLC's org.videolan.libvlc.MediaPlayer (with its Event and EventListener). The
// served libvlc-all AAR carries only Android native libraries and ends the whole process when they
// cannot be loaded, so it cannot run here. Only the members the app calls.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A player that decodes nothing but keeps a VLC player's state: its media, whether it plays, its
 * time and position against the media's length, its volume and rate. Time runs on the main
 * Looper's clock (SystemClock.uptimeMillis) while playing, at the rate set. Every event goes to the
 * listener through the main Looper, as VLC delivers them:
 * - play() on a new media: Opening, then, once it is opened, Buffering (100), LengthChanged (when
 *   the length is known), Playing and Vout (when views are attached); EncounteredError instead
 *   when the media cannot be opened (a file that does not exist, an HTTP error, ...);
 * - every [TICK_MS] while playing: TimeChanged and PositionChanged; at the media's length
 *   EndReached (a media of unknown length plays on like a live stream);
 * - pause(): Paused; play() after a pause: Playing; stop(): Stopped;
 * - setting media: MediaChanged.
 * Local media are opened on the main Looper; http(s) media on a worker thread.
 * After release() nothing more is delivered.
 */
class MediaPlayer(private val libVLC: LibVLC) {

    /** Receives the player's events on the main thread. */
    fun interface EventListener {
        fun onEvent(event: Event)
    }

    /**
     * One player event. [type] is one of the constants below; the value that goes with it is read
     * through the getter named after the type.
     */
    class Event internal constructor(
        @JvmField val type: Int,
        private val longValue: Long = 0L,
        private val floatValue: Float = 0f,
    ) {
        /** TimeChanged: the time in milliseconds. */
        val timeChanged: Long get() = longValue

        /** LengthChanged: the length in milliseconds. */
        val lengthChanged: Long get() = longValue

        /** Vout: how many video outputs there are. */
        val voutCount: Int get() = longValue.toInt()

        /** PositionChanged: the position from 0 to 1. */
        val positionChanged: Float get() = floatValue

        /** Buffering: how much is buffered, from 0 to 100. */
        val buffering: Float get() = floatValue

        companion object {
            const val MediaChanged = 1
            const val Opening = 2
            const val Buffering = 3
            const val Playing = 4
            const val Paused = 5
            const val Stopped = 6
            const val EndReached = 7
            const val EncounteredError = 8
            const val TimeChanged = 9
            const val PositionChanged = 10
            const val LengthChanged = 11
            const val Vout = 12
        }
    }

    private enum class State { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    private val lock = Any()
    private val handler = Handler(Looper.getMainLooper())

    /** Tags everything this player posts, so release() can take it all back. */
    private val token = Any()
    private val tick = Runnable { onTick() }

    private var listener: EventListener? = null
    private var videoLayout: VLCVideoLayout? = null
    private var state = State.IDLE
    private var currentMedia: Media? = null

    /** Counts the opens; an open's outcome is dropped once another open, a stop or a release follows. */
    private var session = 0
    private var pauseWhenOpened = false
    private var released = false
    private var currentTime = 0L
    private var mediaLength = 0L
    private var clockAt = 0L
    private var currentVolume = 100
    private var playbackRate = 1f

    init {
        libVLC.checkNotReleased()
    }

    /** Setting a media stops whatever played; play() then opens it. */
    var media: Media?
        get() = synchronized(lock) { currentMedia }
        set(value) {
            synchronized(lock) {
                if (released) return
                halt()
                currentMedia = value
                state = State.IDLE
                fire(Event(Event.MediaChanged))
            }
        }

    val isPlaying: Boolean
        get() = synchronized(lock) { state == State.PLAYING }

    /** The media's length in milliseconds, 0 while it is not known. */
    val length: Long
        get() = synchronized(lock) { mediaLength }

    /** The time in milliseconds. Setting it seeks, within the length when the length is known. */
    var time: Long
        get() = synchronized(lock) {
            advance()
            currentTime
        }
        set(value) {
            synchronized(lock) {
                if (!isOpen()) return
                advance()
                currentTime = clampTime(value)
            }
        }

    /** The time as a fraction of the length (0 to 1); a media of unknown length stays at 0. */
    var position: Float
        get() = synchronized(lock) {
            advance()
            if (mediaLength > 0) currentTime.toFloat() / mediaLength else 0f
        }
        set(value) {
            synchronized(lock) {
                if (!isOpen() || mediaLength <= 0) return
                advance()
                currentTime = clampTime((value * mediaLength).toLong())
            }
        }

    /** The playback speed: 1 is normal, 2 twice as fast. Values of 0 or less are refused. */
    var rate: Float
        get() = synchronized(lock) { playbackRate }
        set(value) {
            synchronized(lock) {
                if (value <= 0f) return
                advance()
                playbackRate = value
            }
        }

    /** The volume in percent (100 is unchanged). */
    val volume: Int
        get() = synchronized(lock) { currentVolume }

    /** Sets the volume, 0 to [MAX_VOLUME] percent; answers 0, or -1 when out of range. */
    fun setVolume(volume: Int): Int = synchronized(lock) {
        if (volume !in 0..MAX_VOLUME) return -1
        currentVolume = volume
        0
    }

    private var videoAspectRatio: String? = null
    private var videoScale = 0f

    /** The forced aspect ratio ("16:9", ...), or null for the video's own. */
    fun getAspectRatio(): String? = synchronized(lock) { videoAspectRatio }

    fun setAspectRatio(aspect: String?) {
        synchronized(lock) { videoAspectRatio = aspect }
    }

    /** The video's scale factor; 0 fits it to the view. */
    fun getScale(): Float = synchronized(lock) { videoScale }

    fun setScale(scale: Float) {
        synchronized(lock) { videoScale = scale }
    }

    fun setEventListener(listener: EventListener?) {
        synchronized(lock) { this.listener = listener }
    }

    /** Gives the player its place on screen; a playing media then has a video output. */
    fun attachViews(
        layout: VLCVideoLayout,
        displayManager: DisplayManager?,
        enableSubtitles: Boolean,
        useTextureView: Boolean,
    ) {
        synchronized(lock) {
            videoLayout = layout
            if (state == State.PLAYING || state == State.PAUSED) fire(Event(Event.Vout, 1L))
        }
    }

    fun detachViews() {
        synchronized(lock) { videoLayout = null }
    }

    /** Opens the media from its start, or goes on after a pause. */
    fun play() {
        synchronized(lock) {
            if (released) return
            val media = currentMedia ?: return
            when (state) {
                State.PLAYING -> return
                State.OPENING -> pauseWhenOpened = false
                State.PAUSED -> {
                    state = State.PLAYING
                    clockAt = SystemClock.uptimeMillis()
                    fire(Event(Event.Playing))
                    scheduleTick()
                }
                else -> open(media)
            }
        }
    }

    fun pause() {
        synchronized(lock) {
            when (state) {
                State.PLAYING -> {
                    advance()
                    state = State.PAUSED
                    handler.removeCallbacks(tick)
                    fire(Event(Event.Paused))
                }
                State.OPENING -> pauseWhenOpened = true
                else -> {}
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            if (released || state == State.IDLE || state == State.STOPPED) return
            halt()
            state = State.STOPPED
            fire(Event(Event.Stopped))
        }
    }

    /** Ends the player: it plays no more and delivers no event still waiting. */
    fun release() {
        synchronized(lock) {
            if (released) return
            released = true
            session++
            state = State.STOPPED
            listener = null
            videoLayout = null
            currentMedia = null
            handler.removeCallbacksAndMessages(token)
        }
    }

    private fun isOpen() =
        state == State.OPENING || state == State.PLAYING || state == State.PAUSED

    private fun clampTime(value: Long): Long {
        val time = value.coerceAtLeast(0L)
        return if (mediaLength > 0) time.coerceAtMost(mediaLength) else time
    }

    /** Stops the clock and forgets the open media; nothing is delivered. */
    private fun halt() {
        session++
        pauseWhenOpened = false
        handler.removeCallbacks(tick)
        currentTime = 0L
        mediaLength = 0L
    }

    private fun open(media: Media) {
        val opening = ++session
        state = State.OPENING
        pauseWhenOpened = false
        currentTime = 0L
        mediaLength = 0L
        fire(Event(Event.Opening))
        if (media.isNetwork) {
            worker.execute {
                val result = runCatching { media.open() }
                post { onOpened(opening, result) }
            }
        } else {
            post { onOpened(opening, runCatching { media.open() }) }
        }
    }

    private fun onOpened(opening: Int, result: Result<Long>) {
        synchronized(lock) {
            if (opening != session || state != State.OPENING) return
            val length = result.getOrElse {
                state = State.ERROR
                fire(Event(Event.EncounteredError))
                return
            }
            mediaLength = length
            currentTime = clampTime(currentTime)
            clockAt = SystemClock.uptimeMillis()
            fire(Event(Event.Buffering, floatValue = 100f))
            if (length > 0) fire(Event(Event.LengthChanged, length))
            if (videoLayout != null) fire(Event(Event.Vout, 1L))
            if (pauseWhenOpened) {
                pauseWhenOpened = false
                state = State.PAUSED
                fire(Event(Event.Paused))
            } else {
                state = State.PLAYING
                fire(Event(Event.Playing))
                scheduleTick()
            }
        }
    }

    /** Moves the time on by the main clock's progress since the last look, while playing. */
    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (state == State.PLAYING) {
            currentTime = clampTime(currentTime + ((now - clockAt) * playbackRate).toLong())
        }
        clockAt = now
    }

    private fun scheduleTick() {
        handler.removeCallbacks(tick)
        handler.postAtTime(tick, token, SystemClock.uptimeMillis() + TICK_MS)
    }

    private fun onTick() {
        synchronized(lock) {
            if (state != State.PLAYING) return
            advance()
            val ended = mediaLength > 0 && currentTime >= mediaLength
            fire(Event(Event.TimeChanged, currentTime))
            fire(
                Event(
                    Event.PositionChanged,
                    floatValue = if (mediaLength > 0) currentTime.toFloat() / mediaLength else 0f
                )
            )
            if (ended) {
                state = State.ENDED
                fire(Event(Event.EndReached))
            } else {
                scheduleTick()
            }
        }
    }

    private fun post(block: () -> Unit) {
        handler.postAtTime(block, token, SystemClock.uptimeMillis())
    }

    /** Hands the event to the listener set when it is delivered, on the main thread. */
    private fun fire(event: Event) {
        post {
            val current = synchronized(lock) { if (released) null else listener }
            current?.onEvent(event)
        }
    }

    companion object {
        /** How often TimeChanged and PositionChanged come while playing. */
        const val TICK_MS = 250L

        /** The highest volume, in percent: VLC amplifies up to twice. */
        const val MAX_VOLUME = 200

        /** Opens network media, one daemon thread per open at most, never keeping the process alive. */
        private val worker: ExecutorService = Executors.newCachedThreadPool { task ->
            Thread(task, "LibVLC-open").apply { isDaemon = true }
        }
    }
}
