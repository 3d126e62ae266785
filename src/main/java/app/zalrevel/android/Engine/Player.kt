package app.zalrevel.android.Engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import app.zalrevel.android.MainActivity
import app.zalrevel.android.playback.PlaybackService
import app.zalrevel.android.players.DrmConfig
import app.zalrevel.android.players.FfmpegAudioRenderersFactory
import app.zalrevel.android.players.LibVlcReleaseExecutor
import app.zalrevel.android.players.PlainHttpFallbackDataSource
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * The main (full-screen) player behind the "Android" bridge, with two engines: Media3 ExoPlayer
 * drawing into [exoPlayerView] and LibVLC drawing into [vlcVideoLayout] inside [vlcParent].
 * setVideoPlayer picks the engine and shows only its view.
 *
 * Units follow the multiview slots: the page passes and reads whole seconds (start positions,
 * seeks, current time, duration), and the player converts to and from each engine's milliseconds.
 * Events go to the page through WebEngine's main-player members.
 *
 * The player is also the [PlaybackService.Controller]: it binds the service, attaches itself and
 * tells it when the app starts or pauses playback and what plays, so the media session, the
 * notification's actions and audio focus drive it.
 */
class Player(
    private val activity: MainActivity,
    private val exoPlayerView: PlayerView,
    private val vlcVideoLayout: VLCVideoLayout,
    private val vlcParent: FrameLayout
) : PlaybackService.Controller {

    private val handler = Handler(Looper.getMainLooper())
    private var timeRunnable: Runnable? = null

    private var engineName: String = ENGINE_EXO

    val isExo: Boolean get() = engineName == ENGINE_EXO
    val isVlc: Boolean get() = engineName == ENGINE_VLC

    // ExoPlayer engine
    private var exoPlayer: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var adsLoader: ImaAdsLoader? = null

    // LibVLC engine
    private var libVlc: LibVLC? = null
    private var vlcPlayer: MediaPlayer? = null
    private var vlcState: Int = androidx.media3.common.Player.STATE_IDLE
    private var vlcStartSeconds: Long = 0
    private var vlcSeeked = false
    private var vlcUrl: String? = null
    private var vlcUserAgent: String? = null

    /** Volume from 0 to 1, kept so a player built later starts at the last requested level. */
    private var desiredVolume = 1.0f
    private var repeatMode = androidx.media3.common.Player.REPEAT_MODE_OFF

    /** Duration in seconds reported instead of the media's while set. */
    private var customDuration: Long? = null

    private var currentUrl: String? = null
    private var metadataWithDuration = false

    private var playbackService: PlaybackService? = null
    private var serviceBound = false
    private var destroyed = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? PlaybackService.LocalBinder)?.service() ?: return
            if (destroyed) return
            playbackService = service
            service.attach(this@Player)
            publishMetadata()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            playbackService = null
        }
    }

    init {
        serviceBound = activity.bindService(
            Intent(activity, PlaybackService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    // ──────────────── engine ────────────────

    /** Any value other than EXO, in any case, selects VLC, as MultiviewManager reads engines. */
    fun setVideoPlayer(name: String) {
        val next = if (name.equals(ENGINE_EXO, ignoreCase = true)) ENGINE_EXO else ENGINE_VLC
        if (next != engineName) {
            // The engine left behind stops; the page starts the new one with initPlayer.
            if (isExo) releaseExo() else releaseVlc()
            stopTimeUpdates()
            engineName = next
        }
        exoPlayerView.visibility = if (isExo) View.VISIBLE else View.GONE
        vlcParent.visibility = if (isVlc) View.VISIBLE else View.GONE
    }

    // ──────────────── start playback ────────────────

    /** Starts [url] at [ms] seconds, with an ad tag when non-empty and a user agent when given. */
    fun initPlayer(url: String, ms: Long = 0, adTagUrl: String = "", userAgent: String? = null) {
        startPlayback(url, ms, adTagUrl, userAgent, null)
    }

    /** As initPlayer, with Widevine settings for ExoPlayer when [drmConfig] is given. */
    fun initPlayerDrm(url: String, ms: Long, adTagUrl: String, userAgent: String?, drmConfig: DrmConfig?) {
        startPlayback(url, ms, adTagUrl, userAgent, drmConfig)
    }

    private fun startPlayback(url: String, startSeconds: Long, adTagUrl: String, userAgent: String?, drmConfig: DrmConfig?) {
        try {
            currentUrl = url
            metadataWithDuration = false
            if (isExo) {
                startExo(url, startSeconds, adTagUrl, userAgent, drmConfig)
            } else {
                startVlc(url, startSeconds, userAgent)
            }
            playbackService?.onAppPlaybackStarted()
            publishMetadata()
        } catch (e: Exception) {
            Log.e(TAG, "initPlayer failed", e)
            WebEngine(activity).playerError(-1, "init", e.message ?: "")
        }
    }

    private fun startExo(url: String, startSeconds: Long, adTagUrl: String, userAgent: String?, drmConfig: DrmConfig?) {
        val player = exoPlayer ?: buildExoPlayer()

        // DefaultHttpDataSource follows cross-protocol redirects; the plain-HTTP fallback wraps it
        // for HTTPS URLs on custom ports that answer in plain HTTP.
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        if (!userAgent.isNullOrEmpty()) httpFactory.setUserAgent(userAgent)
        val dataSourceFactory = DefaultDataSource.Factory(
            activity.applicationContext,
            PlainHttpFallbackDataSource.Factory(httpFactory)
        )
        // License requests go out with the same user agent.
        val drmProvider = DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(httpFactory) }
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setDrmSessionManagerProvider(drmProvider)

        val item = MediaItem.Builder().setUri(Uri.parse(url))
        drmConfig?.let { item.setDrmConfiguration(it.toMediaItemDrm()) }
        if (adTagUrl.isNotEmpty()) {
            item.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build())
            val loader = adsLoader ?: ImaAdsLoader.Builder(activity).build().also { adsLoader = it }
            loader.setPlayer(player)
            mediaSourceFactory.setLocalAdInsertionComponents({ loader }, exoPlayerView)
        }

        // Seconds from the page become ExoPlayer's milliseconds: 90 starts at 90000 ms.
        player.setMediaSource(mediaSourceFactory.createMediaSource(item.build()), startSeconds * 1000)
        player.prepare()
        player.play()
    }

    /** Builds the ExoPlayer with the FFmpeg audio renderers and binds it to the PlayerView. */
    private fun buildExoPlayer(): ExoPlayer {
        val selector = DefaultTrackSelector(activity)
        trackSelector = selector
        val player = ExoPlayer.Builder(activity, FfmpegAudioRenderersFactory(activity))
            .setTrackSelector(selector)
            .build()
        player.volume = desiredVolume
        player.repeatMode = repeatMode
        player.addListener(exoListener)
        exoPlayerView.player = player
        exoPlayer = player
        return player
    }

    private fun startVlc(url: String, startSeconds: Long, userAgent: String?) {
        releaseVlcPlayer()
        val lib = libVlc ?: LibVLC(activity.applicationContext, arrayListOf("--network-caching=1500", "--http-reconnect"))
            .also { libVlc = it }
        vlcUrl = url
        vlcUserAgent = userAgent
        vlcStartSeconds = startSeconds
        vlcSeeked = false
        vlcState = androidx.media3.common.Player.STATE_BUFFERING

        val player = MediaPlayer(lib)
        vlcPlayer = player
        vlcVideoLayout.visibility = View.VISIBLE
        player.attachViews(vlcVideoLayout, null, false, false)
        // VLC delivers events off the main thread; the player state is only touched on the UI
        // thread, and events from a player already replaced are dropped.
        player.setEventListener { event ->
            activity.runOnUiThread { if (vlcPlayer === player) onVlcEvent(player, event) }
        }
        player.media = buildVlcMedia(lib, url, userAgent)
        player.setVolume((desiredVolume * 100).toInt())
        player.play()
    }

    private fun buildVlcMedia(lib: LibVLC, url: String, userAgent: String?): Media {
        val media = Media(lib, Uri.parse(url))
        media.addOption(":network-caching=1500")
        media.addOption(":http-reconnect")
        if (!userAgent.isNullOrEmpty()) media.addOption(":http-user-agent=$userAgent")
        return media
    }

    private fun onVlcEvent(player: MediaPlayer, event: MediaPlayer.Event) {
        val engine by lazy { WebEngine(activity) }
        when (event.type) {
            MediaPlayer.Event.Buffering -> {
                engine.buffering(event.buffering.toInt(), currentTime)
            }

            MediaPlayer.Event.Vout -> {
                engine.vout()
                // Seeks to the start position once per init, as soon as the length is known; a
                // later Vout retries while the length is still 0.
                if (!vlcSeeked && vlcStartSeconds != 0L && player.length > 0) {
                    player.position = vlcStartSeconds * 1000f / player.length.toFloat()
                    vlcSeeked = true
                }
                publishMetadataOnceReady()
            }

            MediaPlayer.Event.Playing,
            MediaPlayer.Event.Paused -> {
                vlcState = androidx.media3.common.Player.STATE_READY
                engine.tracksDetected()
                engine.isPlayingChanged(player.isPlaying)
                publishMetadataOnceReady()
            }

            MediaPlayer.Event.PositionChanged -> {
                engine.androidPlayerTimeUpdate()
            }

            MediaPlayer.Event.EndReached -> {
                if (repeatMode != androidx.media3.common.Player.REPEAT_MODE_OFF) {
                    // One item plays, so repeating one and repeating all both start it again.
                    val lib = libVlc ?: return
                    val url = vlcUrl ?: return
                    player.stop()
                    player.media = buildVlcMedia(lib, url, vlcUserAgent)
                    player.play()
                } else {
                    vlcState = androidx.media3.common.Player.STATE_ENDED
                    engine.streamEnded()
                }
            }

            MediaPlayer.Event.EncounteredError -> {
                vlcState = androidx.media3.common.Player.STATE_IDLE
                engine.playerError(0, "Error", "Unknown Player Error")
            }
        }
    }

    // ──────────────── controls ────────────────

    override fun play() {
        if (isExo) exoPlayer?.play() else vlcPlayer?.play()
        playbackService?.onAppPlaybackStarted()
    }

    override fun pause() {
        exoPlayer?.pause()
        vlcPlayer?.pause()
        playbackService?.onAppPlaybackPaused()
    }

    /** Seeks to [seconds] (the page's unit, as the slots take it). */
    override fun seekTo(seconds: Long) {
        if (isExo) {
            exoPlayer?.seekTo(seconds * 1000)
        } else {
            val player = vlcPlayer ?: return
            val length = player.length
            // 30 s against a length of 120000 ms gives position 0.25.
            if (length > 0) player.position = seconds * 1000f / length.toFloat()
        }
    }

    /** VLC's fractional position: 0.5 is the middle of the media. */
    fun setVlcFractionalPosition(newPos: Float) {
        vlcPlayer?.position = newPos
    }

    fun setSpeed(speed: Long) {
        // Media3 takes only speeds above 0.
        if (speed <= 0) return
        exoPlayer?.setPlaybackSpeed(speed.toFloat())
        vlcPlayer?.rate = speed.toFloat()
    }

    /** "one" (or "1") repeats the item, "all" (or "2") repeats the list, anything else is off. */
    fun setRepeatMode(mode: String) {
        repeatMode = when (mode.trim().lowercase()) {
            "one", "1" -> androidx.media3.common.Player.REPEAT_MODE_ONE
            "all", "2" -> androidx.media3.common.Player.REPEAT_MODE_ALL
            else -> androidx.media3.common.Player.REPEAT_MODE_OFF
        }
        exoPlayer?.repeatMode = repeatMode
    }

    /** Volume from 0 to 1; VLC takes it as 0 to 100. */
    override fun setVolume(volume: Float) {
        desiredVolume = volume
        exoPlayer?.volume = volume
        vlcPlayer?.setVolume((volume * 100).toInt())
    }

    fun enableCustomDuration(duration: Long) {
        customDuration = duration
    }

    fun disableCustomDuration() {
        customDuration = null
    }

    // ──────────────── queries ────────────────

    override fun isPlaying(): Boolean =
        if (isExo) exoPlayer?.isPlaying == true else vlcPlayer?.isPlaying == true

    /** Media3's Player.STATE_* values (1 idle, 2 buffering, 3 ready, 4 ended) for both engines. */
    fun getState(): Int = if (isExo) {
        exoPlayer?.playbackState ?: androidx.media3.common.Player.STATE_IDLE
    } else {
        if (vlcPlayer == null) androidx.media3.common.Player.STATE_IDLE else vlcState
    }

    /** Whole seconds; the custom duration while one is enabled, 0 while unknown. */
    val duration: Long
        get() {
            customDuration?.let { return it }
            val ms = if (isExo) exoPlayer?.duration ?: 0L else vlcPlayer?.length ?: 0L
            // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value.
            return if (ms < 0) 0 else ms / 1000
        }

    /** Whole seconds from the start of the media. */
    val currentTime: Long
        get() {
            val ms = if (isExo) exoPlayer?.currentPosition ?: 0L else vlcPlayer?.time ?: 0L
            return if (ms < 0) 0 else ms / 1000
        }

    val volume: Float
        get() = if (isExo) {
            exoPlayer?.volume ?: desiredVolume
        } else {
            vlcPlayer?.let { it.volume / 100f } ?: desiredVolume
        }

    /** "WIDTHxHEIGHT" of the playing video. */
    fun getVideoResolution(): String {
        val size = exoPlayer?.videoSize
        if (isExo && size != null && size.width > 0 && size.height > 0) {
            return "${size.width}x${size.height}"
        }
        return "Resolution not detected"
    }

    // PlaybackService.Controller: the service reads the same values as the page.
    override fun positionSeconds(): Long = currentTime

    override fun durationSeconds(): Long = duration

    override fun volume(): Float = volume

    // ──────────────── tracks and subtitles ────────────────

    /** "video", "audio", "text" (or "subtitle") to Media3's C.TRACK_TYPE_*; else TRACK_TYPE_UNKNOWN. */
    fun getTypeByString(type: String): Int = when (type.trim().lowercase()) {
        "video" -> C.TRACK_TYPE_VIDEO
        "audio" -> C.TRACK_TYPE_AUDIO
        "text", "subtitle", "subtitles" -> C.TRACK_TYPE_TEXT
        else -> C.TRACK_TYPE_UNKNOWN
    }

    /**
     * {"video":[...],"audio":[...],"text":[...]}; each track carries the group (index among all
     * the media's track groups) and track (index in its group) that selectTrack takes.
     */
    fun getTracks(): String {
        val result = JSONObject()
        val byType = mapOf(
            C.TRACK_TYPE_VIDEO to JSONArray(),
            C.TRACK_TYPE_AUDIO to JSONArray(),
            C.TRACK_TYPE_TEXT to JSONArray()
        )
        val groups = if (isExo) exoPlayer?.currentTracks?.groups.orEmpty() else emptyList()
        groups.forEachIndexed { groupIndex, group ->
            val list = byType[group.type] ?: return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                list.put(trackJson(group, groupIndex, trackIndex))
            }
        }
        result.put("video", byType[C.TRACK_TYPE_VIDEO])
        result.put("audio", byType[C.TRACK_TYPE_AUDIO])
        result.put("text", byType[C.TRACK_TYPE_TEXT])
        return result.toString()
    }

    /** The selected track of [type] (C.TRACK_TYPE_*) as getTracks describes it, or "{}". */
    fun getSelectedTrack(type: Int): String {
        if (!isExo) return "{}"
        val groups = exoPlayer?.currentTracks?.groups ?: return "{}"
        groups.forEachIndexed { groupIndex, group ->
            if (group.type != type) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (group.isTrackSelected(trackIndex)) return trackJson(group, groupIndex, trackIndex).toString()
            }
        }
        return "{}"
    }

    private fun trackJson(group: Tracks.Group, groupIndex: Int, trackIndex: Int): JSONObject {
        val format = group.getTrackFormat(trackIndex)
        return JSONObject().apply {
            put("group", groupIndex)
            put("track", trackIndex)
            put("id", format.id ?: "")
            put("language", format.language ?: "")
            put("label", format.label ?: "")
            put("mimeType", format.sampleMimeType ?: "")
            put("codecs", format.codecs ?: "")
            put("bitrate", format.bitrate)
            if (group.type == C.TRACK_TYPE_VIDEO) {
                put("width", format.width)
                put("height", format.height)
            }
            if (group.type == C.TRACK_TYPE_AUDIO) {
                put("channels", format.channelCount)
                put("sampleRate", format.sampleRate)
            }
            put("selected", group.isTrackSelected(trackIndex))
            put("supported", group.isTrackSupported(trackIndex))
        }
    }

    /** Selects track [trackIndex] of group [groupIndex] (as getTracks numbers them) for [type]. */
    fun selectTrack(type: Int, trackIndex: Int, groupIndex: Int) {
        val player = exoPlayer ?: return
        val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != type || trackIndex !in 0 until group.length) return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    /** Turns subtitles off until a text track is selected again. */
    fun disableTextTrack() {
        val player = exoPlayer ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    /**
     * Colours as "#RRGGBB" (or any form Color.parseColor reads), the size in sp, and the text's
     * opacity from 0 to 1.
     */
    fun setSubtitleStyle(color: String, backgroundColor: String, fontSize: Int, fontOpacity: Double) {
        val subtitleView = exoPlayerView.subtitleView ?: return
        try {
            val foreground = Color.parseColor(color)
            val alpha = (fontOpacity.coerceIn(0.0, 1.0) * 255).toInt()
            subtitleView.setStyle(
                CaptionStyleCompat(
                    Color.argb(alpha, Color.red(foreground), Color.green(foreground), Color.blue(foreground)),
                    Color.parseColor(backgroundColor),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE,
                    Color.TRANSPARENT,
                    null
                )
            )
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "setSubtitleStyle: unreadable colour", e)
        }
    }

    // ──────────────── layout ────────────────

    /**
     * "fit" (or "default"), "fill" (or "stretch"), "zoom" (or "crop"), or a ratio such as "16:9"
     * that the picture is shown at.
     */
    fun setAspectRatio(ratio: String) {
        val value = ratio.trim().lowercase()
        val parts = value.split(':')
        val forced = if (parts.size == 2) {
            val w = parts[0].toFloatOrNull()
            val h = parts[1].toFloatOrNull()
            if (w != null && h != null && w > 0 && h > 0) w / h else null
        } else null

        when {
            forced != null -> {
                exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // PlayerView sets the content frame from each new video size, so the forced ratio
                // lasts until the video's size changes.
                exoPlayerView.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
                    ?.setAspectRatio(forced)
                vlcPlayer?.setScale(0f)
                vlcPlayer?.setAspectRatio(ratio.trim())
            }
            value == "fill" || value == "stretch" -> {
                exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                vlcPlayer?.setScale(0f)
                vlcPlayer?.setAspectRatio(
                    if (vlcParent.width > 0 && vlcParent.height > 0) "${vlcParent.width}:${vlcParent.height}" else null
                )
            }
            value == "zoom" || value == "crop" -> {
                exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                vlcPlayer?.setAspectRatio(null)
                vlcPlayer?.setScale(1f)
            }
            else -> {
                exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                vlcPlayer?.setAspectRatio(null)
                vlcPlayer?.setScale(0f)
            }
        }
    }

    /**
     * Places both engines' views from web coordinates scaled to the screen, as the multiview slots
     * do: a 1920 px screen and a 960 wide page give a scale of 2, so x=100 becomes a 200 px margin.
     */
    fun setPlayerViewPositions(w: Int, h: Int, x: Int, y: Int, webWidth: Int, webHeight: Int) {
        val scaleX = Device(activity).getScreenWidth().toDouble() / webWidth
        val scaleY = Device(activity).getScreenHeight().toDouble() / webHeight
        for (view in listOf(exoPlayerView, vlcParent)) {
            val params = FrameLayout.LayoutParams((w * scaleX).toInt(), (h * scaleY).toInt())
            params.leftMargin = (x * scaleX).toInt()
            params.topMargin = (y * scaleY).toInt()
            view.layoutParams = params
        }
    }

    fun setPlayerFullScreen() {
        for (view in listOf(exoPlayerView, vlcParent)) {
            view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    // ──────────────── events (ExoPlayer) ────────────────

    private val exoListener = object : androidx.media3.common.Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val player = exoPlayer ?: return
            val engine = WebEngine(activity)
            when (state) {
                androidx.media3.common.Player.STATE_ENDED -> engine.streamEnded()
                androidx.media3.common.Player.STATE_BUFFERING ->
                    engine.buffering(player.bufferedPercentage, currentTime)
                androidx.media3.common.Player.STATE_READY -> publishMetadataOnceReady()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            WebEngine(activity).isPlayingChanged(isPlaying)
            if (isPlaying) startTimeUpdates() else stopTimeUpdates()
        }

        override fun onTracksChanged(tracks: Tracks) {
            WebEngine(activity).tracksDetected()
        }

        override fun onPlayerError(error: PlaybackException) {
            WebEngine(activity).playerError(error.errorCode, error.errorCode.toString(), error.message ?: "")
        }

        override fun onRenderedFirstFrame() {
            WebEngine(activity).vout()
        }
    }

    /** One time update a second while ExoPlayer plays (VLC sends its own on PositionChanged). */
    private fun startTimeUpdates() {
        stopTimeUpdates()
        val r = object : Runnable {
            override fun run() {
                val p = exoPlayer ?: return
                if (!p.isPlaying) return
                WebEngine(activity).androidPlayerTimeUpdate()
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

    // ──────────────── playback service ────────────────

    /** Title is the media's file name (or its URL), subtitle its host. */
    private fun publishMetadata() {
        val service = playbackService ?: return
        val url = currentUrl ?: return
        val uri = Uri.parse(url)
        service.setMetadata(uri.lastPathSegment ?: url, uri.host ?: "")
    }

    /** Sends the metadata again once the media is ready, now with its duration. */
    private fun publishMetadataOnceReady() {
        if (metadataWithDuration) return
        metadataWithDuration = true
        publishMetadata()
    }

    // ──────────────── teardown ────────────────

    /** The page's destroyPlayer: stops and releases what plays; initPlayer can start again. */
    fun destroyPlayer() {
        stopTimeUpdates()
        releaseExo()
        releaseVlc()
        playbackService?.onAppPlaybackPaused()
    }

    /** MainActivity's end: releases both engines and leaves the playback service. */
    fun destroy() {
        destroyPlayer()
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        adsLoader?.release()
        adsLoader = null
        libVlc?.let { lib ->
            // Queued after the player's own release on the same single worker, so LibVLC is never
            // freed while its player still uses it.
            LibVlcReleaseExecutor.execute { lib.release() }
        }
        libVlc = null
        playbackService?.detach(this)
        playbackService = null
        if (serviceBound) {
            serviceBound = false
            activity.unbindService(serviceConnection)
        }
    }

    private fun releaseExo() {
        val player = exoPlayer ?: return
        player.removeListener(exoListener)
        adsLoader?.setPlayer(null)
        player.release()
        exoPlayer = null
        trackSelector = null
        exoPlayerView.player = null
    }

    private fun releaseVlc() {
        releaseVlcPlayer()
        vlcState = androidx.media3.common.Player.STATE_IDLE
    }

    /** Stop and release run on LibVlcReleaseExecutor, as the multiview VLC slots do. */
    private fun releaseVlcPlayer() {
        val player = vlcPlayer ?: return
        vlcPlayer = null
        try {
            player.detachViews()
        } catch (e: Exception) {
            // ignore
        }
        LibVlcReleaseExecutor.execute {
            try {
                player.stop()
            } catch (e: Exception) {
                // ignore
            }
            try {
                player.release()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    companion object {
        private const val TAG = "Player"
        const val ENGINE_EXO = "EXO"
        const val ENGINE_VLC = "VLC"
    }
}
