/*
 * A bound foreground service connects an in-app player to Android's media controls: a
 * MediaSessionCompat, a media-style notification, audio focus and the becoming-noisy broadcast.
 * Clients bind to get the service through LocalBinder, attach a Controller, and report their own
 * play and pause through onAppPlaybackStarted and onAppPlaybackPaused. Input from the system
 * (session callbacks, notification buttons, focus changes, unplugged audio) goes through
 * playFromSystem and pauseFromSystem, which drive the Controller. A one-second poll pushes the
 * Controller's position and state into the session and the notification. The Controller works in
 * seconds, while the session and metadata use milliseconds.
 */
package app.zalrevel.android.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import app.zalrevel.android.MainActivity
import app.zalrevel.android.R

class PlaybackService : Service(), AudioManager.OnAudioFocusChangeListener {
    /**
     * This is the player the service drives. Positions and durations are whole seconds, and volume
     * is the player's own float level, which ducking scales and later restores.
     */
    interface Controller {
        fun isPlaying(): Boolean
        fun play()
        fun pause()
        fun seekTo(seconds: Long)
        fun positionSeconds(): Long
        fun durationSeconds(): Long
        fun volume(): Float
        fun setVolume(volume: Float)
    }

    /**
     * Returns the service instance itself, so in-process clients call attach, setMetadata and the
     * start and pause hooks directly.
     */
    inner class LocalBinder : Binder() {
        fun service(): PlaybackService = this@PlaybackService
    }

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var audioManager: AudioManager
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * This is true from ensureForeground until stopForegroundPlayback. It gates
     * refreshNotification, so no notification is posted while the service is not in the
     * foreground.
     */
    private var foreground = false
    /**
     * Volume saved when ducking and restored on the next focus gain; null when not ducked.
     */
    private var volumeBeforeDuck: Float? = null
    /** The focus request made last, given back when playback stops. */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * While this is null, the session reports a paused state at position 0, and system play or
     * pause commands reach no player.
     */
    private var controller: Controller? = null
    private var title: String = ""
    private var subtitle: String = ""

    /**
     * The system sends this when audio output is about to switch to the speaker, for example when
     * headphones are unplugged, and playback pauses so sound does not burst out loud.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                pauseFromSystem()
            }
        }
    }

    /**
     * Started in onCreate, this reschedules itself every 1000 ms until onDestroy removes it, so
     * the session position keeps moving even without app events.
     */
    private val statePoll = object : Runnable {
        override fun run() {
            publishState()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        createNotificationChannel()
        // Lock-screen, Bluetooth and notification media controls arrive here and go through the
        // same system paths as the notification button intents.
        mediaSession = MediaSessionCompat(this, "ExamplePlayback").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    playFromSystem()
                }

                override fun onPause() {
                    pauseFromSystem()
                }

                override fun onStop() {
                    pauseFromSystem()
                    stopForegroundPlayback()
                }

                override fun onSeekTo(position: Long) {
                    // The session gives milliseconds and the Controller takes seconds, so a seek
                    // to 90500 ms becomes seekTo(90), dropping the fraction.
                    this@PlaybackService.controller?.seekTo(position / 1_000)
                    publishState()
                }
            })
            // An inactive session would not receive media button and controller commands.
            isActive = true
        }
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        handler.post(statePoll)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The notification buttons arrive here as service intents. START_NOT_STICKY means the service
     * is not recreated after being killed, because without a bound Controller there would be
     * nothing to play.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> playFromSystem()
            ACTION_PAUSE -> pauseFromSystem()
            ACTION_STOP -> {
                pauseFromSystem()
                stopForegroundPlayback()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * A new controller replaces any previous one. If it is already playing, the service takes
     * focus and goes foreground at once, so attaching mid-playback still shows controls.
     */
    fun attach(controller: Controller) {
        this.controller = controller
        if (controller.isPlaying()) onAppPlaybackStarted()
        publishState()
    }

    /**
     * The identity check means a late detach from an old controller cannot clear a newer one that
     * has already attached.
     */
    fun detach(controller: Controller) {
        if (this.controller === controller) this.controller = null
    }

    /**
     * Duration is read from the Controller at this moment, so 215 s is stored as 215000 ms; with
     * no Controller it is 0 and stays so until setMetadata runs again.
     */
    fun setMetadata(title: String, subtitle: String) {
        this.title = title
        this.subtitle = subtitle
        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (controller?.durationSeconds() ?: 0L) * 1_000)
                .build()
        )
        refreshNotification()
    }

    /**
     * This starts foreground whether or not focus is granted, because the app has already begun
     * playing on its own.
     */
    fun onAppPlaybackStarted() {
        requestAudioFocus()
        ensureForeground()
        publishState()
    }

    /**
     * The service stays in the foreground and keeps audio focus here; only stopForegroundPlayback
     * gives them up.
     */
    fun onAppPlaybackPaused() {
        publishState()
        refreshNotification()
    }

    /**
     * This is set only by a transient focus loss that interrupted active playback, and cleared by
     * a permanent loss or by the next gain.
     */
    private var resumeAfterFocusGain = false

    private fun playFromSystem() {
        // When focus is denied, play does not start.
        if (!requestAudioFocus()) return
        controller?.play()
        ensureForeground()
        publishState()
    }

    private fun pauseFromSystem() {
        controller?.pause()
        publishState()
        refreshNotification()
    }

    /**
     * Example of a duck: at volume 0.8 the player drops to 0.16, 0.8 is saved, and the next
     * AUDIOFOCUS_GAIN restores 0.8.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                resumeAfterFocusGain = false
                pauseFromSystem()
            }
            // Playback resumes on regain only if it was playing when the loss hit, so a paused
            // player is not started by a later gain.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeAfterFocusGain = controller?.isPlaying() == true
                pauseFromSystem()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                val volume = controller?.volume() ?: 1f
                volumeBeforeDuck = volume
                controller?.setVolume(volume * 0.2f)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Only a duck is undone; any other gain keeps the volume as it is.
                volumeBeforeDuck?.let { controller?.setVolume(it) }
                volumeBeforeDuck = null
                if (resumeAfterFocusGain) {
                    resumeAfterFocusGain = false
                    playFromSystem()
                }
            }
        }
    }

    private fun requestAudioFocus(): Boolean {
        // On API 26 and above the request object is kept in focusRequest, because abandoning focus
        // there needs that same object.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(this)
                    .build()
                    .also { focusRequest = it }
            )
        } else {
            // Before API 26, focus is requested and abandoned through the listener itself.
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }
    }

    /**
     * Speed is 1 while playing and 0 while paused, so controllers do not extrapolate a paused
     * position; 42 s is published as 42000 ms.
     */
    private fun publishState() {
        val playing = controller?.isPlaying() == true
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
                .setState(
                    if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    (controller?.positionSeconds() ?: 0L) * 1_000,
                    if (playing) 1f else 0f,
                )
                .build()
        )
        if (foreground) refreshNotification()
    }

    private fun ensureForeground() {
        // Each call reposts the notification with the current state, and every later refresh
        // updates the same notification ID.
        startForeground(NOTIFICATION_ID, buildNotification())
        foreground = true
    }

    private fun refreshNotification() {
        if (!foreground) return
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val playing = controller?.isPlaying() == true
        // Tapping the notification body opens MainActivity; the flags keep the intent immutable
        // and its extras current.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // One button switches between Play and Pause to match the Controller's state when the
        // notification is built.
        val toggleAction = if (playing) ACTION_PAUSE else ACTION_PLAY
        val toggleIcon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val toggleText = if (playing) "Pause" else "Play"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.ifBlank { getString(R.string.app_name) })
            .setContentText(subtitle)
            .setContentIntent(openIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(toggleIcon, toggleText, servicePendingIntent(toggleAction, 1))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", servicePendingIntent(ACTION_STOP, 2))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    private fun servicePendingIntent(action: String, request: Int): PendingIntent = PendingIntent.getService(
        this,
        request,
        Intent(this, PlaybackService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The foreground flag is cleared first, so a state publish that follows does not repost the
     * notification that is being removed.
     */
    private fun stopForegroundPlayback() {
        foreground = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Playback is over: other apps get the audio focus back until the next play asks again.
        abandonAudioFocus()
        stopSelf()
    }

    /**
     * Channels exist only from API 26. Creating one with an existing ID again leaves its settings
     * unchanged, and low importance keeps updates silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /**
     * This undoes onCreate: the poll stops first so no publish touches the session after it is
     * released.
     */
    override fun onDestroy() {
        handler.removeCallbacks(statePoll)
        unregisterReceiver(noisyReceiver)
        abandonAudioFocus()
        mediaSession.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_PLAY = "app.zalrevel.android.playback.PLAY"
        const val ACTION_PAUSE = "app.zalrevel.android.playback.PAUSE"
        const val ACTION_STOP = "app.zalrevel.android.playback.STOP"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 0x1006
    }
}
