/*
 * Tests, under Robolectric, the service that the main player runs in: a Host opens the app, the
 * page bridge starts media, and the host's service controller reaches the running service. Most
 * tests make the player play and then read shadowed system services (audio focus, foreground
 * state, notifications), or feed the service intents and focus changes. They check the result
 * through the bridge or the ExoPlayer instance. The last test calls the lifecycle policy's
 * decisions directly, with no player involved.
 */
package app.zalrevel.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import app.zalrevel.android.PlayerTest.Companion.prepared
import app.zalrevel.android.PlayerTest.Companion.wav
import app.zalrevel.android.playback.BackgroundPlaybackDecision
import app.zalrevel.android.playback.PlaybackLifecyclePolicy
import app.zalrevel.android.playback.PlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** PlaybackService driving the main player (the player is its Controller), and the lifecycle policy. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /**
     * A fresh Host is made in setUp and closed in tearDown, so each test starts with a new
     * activity and service.
     */
    private lateinit var host: Host
    private val page get() = host.bridge
    private val exo get() = host.activity.exoPlayerView.player!!
    /**
     * The running service instance; host.service is also the controller that command() uses to
     * deliver intents.
     */
    private val service get() = host.service.get()

    @Before
    fun setUp() {
        host = Host()
    }

    /**
     * Prepares a 40 s silent WAV paused and then plays it, which is the state the first two tests
     * start from.
     */
    private fun playing() {
        prepared(page)
        page.play()
    }

    @After
    fun tearDown() = host.close()

    /**
     * Delivers an intent carrying only [action] to the service's onStartCommand with flags 0 and
     * start id 1, as a notification button would.
     */
    private fun command(action: String) = host.service.withIntent(Intent(action)).startCommand(0, 1)

    @Test
    fun playingTakesFocusGoesForegroundAndNamesTheMedia() {
        playing()
        // The service itself, not the player, is registered as the focus-change listener.
        val focus = shadowOf(service.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        assertEquals(service, focus.listener)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is posted, and its title is the media's file name, which wav()
        // creates as a temp file named tone….wav.
        val shown = shadowOf(nm).allNotifications.single()
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE)!!.matches(Regex("tone.*\\.wav")))
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        playing()
        command(PlaybackService.ACTION_PAUSE)
        assertFalse(exo.playWhenReady)
        command(PlaybackService.ACTION_PLAY)
        assertTrue(exo.playWhenReady)
        command(PlaybackService.ACTION_STOP)
        assertFalse(exo.playWhenReady)
        // Stop, unlike pause, also leaves the foreground and gives back the very focus request
        // that was made when play began.
        assertTrue(shadowOf(service).isForegroundStopped)
        val audio = shadowOf(service.getSystemService(AudioManager::class.java))
        assertSame(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun audioFocusLossGainAndDuck() {
        // On VLC, whose stand-in plays on the looper clock: a transient loss resumes only what played.
        page.setPlayer("VLC")
        // A 4 s WAV, which idling the main looper lets VLC start.
        page.initPlayer(wav(4))
        ShadowLooper.idleMainLooper()
        assertTrue(page.isPlaying)
        val listener = shadowOf(service.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(page.isPlaying)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(page.isPlaying)
        // A permanent loss pauses for good: the gain that follows does not resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(page.isPlaying)

        // The test expects a volume of 0.1 while ducked from a user volume of 0.5, and the gain
        // puts 0.5 back.
        page.setVolumeOfThePlayer(0.5f)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.1f, page.volumeOfThePlayer, 1e-6f)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0.5f, page.volumeOfThePlayer)
        // A gain after a loss without ducking keeps the volume the user set since.
        page.setVolumeOfThePlayer(0.8f)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0.8f, page.volumeOfThePlayer)
    }

    @Test
    fun lifecyclePolicyDecisions() {
        // The three flags map to a decision: all false gives (true, false), the first flag alone
        // gives (false, false), the second alone gives (false, true), and the second with the
        // third gives (false, false).
        assertEquals(BackgroundPlaybackDecision(true, false), PlaybackLifecyclePolicy.onBackground(false, false, false))
        assertEquals(BackgroundPlaybackDecision(false, false), PlaybackLifecyclePolicy.onBackground(true, false, false))
        assertEquals(BackgroundPlaybackDecision(false, true), PlaybackLifecyclePolicy.onBackground(false, true, false))
        assertEquals(BackgroundPlaybackDecision(false, false), PlaybackLifecyclePolicy.onBackground(false, true, true))
        // Video is enabled on resume exactly when the flag passed is false.
        assertTrue(PlaybackLifecyclePolicy.videoEnabledOnResume(false))
        assertFalse(PlaybackLifecyclePolicy.videoEnabledOnResume(true))
    }
}
