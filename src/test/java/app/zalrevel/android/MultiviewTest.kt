/*
 * Drives multiview end to end through the page bridge on a fresh Host per test, on a device
 * reporting manufacturer Amlogic. Results are read from the last script the app evaluated in the
 * page, from the latest toast, from view visibility and from the manager's private slot array read
 * by reflection. Performance signals are injected directly on the manager, not produced by
 * playback. Tests that play audio use small WAV files written to the cache dir and pump the looper
 * with realTime while ExoPlayer works on its own thread. The teardown clears process-wide decoder
 * caches so codecs registered in one test do not carry into the next.
 */
package app.zalrevel.android

import android.view.View
import android.widget.FrameLayout
import androidx.core.net.toUri
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import app.zalrevel.android.Engine.MultiviewSlotController
import app.zalrevel.android.players.multiview.MultiviewDecoderCapacityProbe
import app.zalrevel.android.players.multiview.MultiviewPerformanceMonitor.DegradeSignal.*
import app.zalrevel.android.players.multiview.MultiviewPerformanceMonitor.Snapshot
import app.zalrevel.android.players.multiview.MultiviewPlayerRole.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*
import org.videolan.libvlc.util.VLCVideoLayout
import java.io.File
import java.nio.*
import java.util.concurrent.TimeUnit.*

/** Multiview's jobs, as the page calls them through the "Android" bridge. */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    private lateinit var host: Host
    private val page get() = host.bridge
    private val script get() = host.lastScript
    // The manager is used directly to push degrade and healthy signals.
    private val manager get() = host.activity.multiviewManager
    private val overlay get() = host.activity.findViewById<FrameLayout>(R.id.multiview_overlay)
    // A zeroed reading handed along with each injected signal.
    private val snapshot = Snapshot(0, 0, 0, 0, 0, false, 0, 0)
    // The message that fallback scripts and toasts carry when views are dropped or limited.
    private val reduced = "Multiview: fewer views to keep playback smooth"

    // A low-power box, no memory reading: LOW_END, 2 players on any core count.
    @Before fun start() { ShadowBuild.setManufacturer("Amlogic"); host = Host() }

    @After fun end() {
        host.close()
        // Puts the probe's static cache back to -1 so a later test does not reuse this test's
        // measured value.
        setStaticField(MultiviewDecoderCapacityProbe::class.java, "cached", -1) // process-wide
        // ExoPlayer caches decoder lists per MIME type; clearing it keeps decoders registered in
        // one test out of the next.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    // The LOW_END profile as JSON: 2 players, main 854x480 at 1 Mbps, previews 640x360 at 500 kbps
    // with audio and subtitles off; key order matters since the whole string is compared.
    @Test fun capabilityAsJson() = assertEquals(
        """{"deviceLevel":"LOW_END","maxPlayers":2,"mainMaxWidth":854,"mainMaxHeight":480,"mainMaxBitrate":1000000,""" +
            """"previewMaxWidth":640,"previewMaxHeight":360,"previewMaxBitrate":500000,"previewAudioEnabled":false,"subtitlesEnabledForPreview":false}""",
        page.multiviewGetCapability()
    )

    @Test fun forcedMaxPlayersAndCapacity() {
        // Out-of-range counts (5 and 0) fall back to the device's 2, while 1 and 3 are taken as
        // given, even above the LOW_END count.
        for ((count, players) in listOf(5 to 2, 1 to 1, 0 to 2, 3 to 3)) {
            page.multiviewForceMaxPlayers(count)
            assertEquals(fallback("NORMAL", players, -1, ""), script)
            assertEquals(players, JSONObject(page.multiviewGetCapability()).getInt("maxPlayers"))
        }
        page.multiviewEnter()
        for (i in 0..3) page.multiviewInitSlot(i, wav("a"))
        // The third argument is the index of the refused or dropped slot: the fourth slot is
        // refused under the forced limit of 3, and -1 means none.
        assertEquals(fallback("NORMAL", 3, 3), script)
        repeat(3) { manager.onDegraded(THERMAL, snapshot) } // a forced count drops no view
        assertEquals(listOf(true, true, true, false), live())
    }

    @Test fun enterExitDestroyAll() {
        page.initPlayer(wav("main"))
        page.pause() // as it loads: a WAV plays out as fast as it is read
        // sate is the bridge's name for the main player's state.
        realTime { page.sate == Player.STATE_READY }
        page.play()
        assertTrue(page.isPlaying)
        page.multiviewEnter()
        // Entering multiview pauses the main player.
        assertFalse(page.isPlaying)
        // Order: main ExoPlayer view, VLC parent and overlay visibility, then the overlay's child
        // count.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, 0), views())
        page.multiviewInitSlot(0, wav("a"))
        // Exiting shows the main player again and removes the slot views.
        page.multiviewExit()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, 0), views())
        page.setPlayer("VLC")
        page.multiviewEnter()
        page.multiviewDestroyAll()
        // With VLC chosen, the VLC parent is the view shown again.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, 0), views())
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun slotLayout() {
        page.multiviewEnter()
        // The slot 0 arguments are scaled by screen over page size, 960/1920 = 0.5 here: 960x540
        // at (480,270) becomes 480x270 at margins (240,135).
        page.multiviewSetSlotLayout(0, 960, 540, 480, 270, 1920, 1080) // kept until the slot exists
        page.multiviewInitSlot(0, wav("a"))
        assertEquals(listOf(480, 270, 240, 135), layout())
        page.multiviewSetSlotLayout(0, 1920, 1080, 0, 0, 1920, 1080)
        assertEquals(listOf(960, 540, 0, 0), layout())
    }

    @Test fun initSlotRolesAndCapacity() {
        page.multiviewEnter()
        // The first slot started becomes MAIN whatever its index; later ones are PREVIEW.
        page.multiviewInitSlot(1, wav("a"))
        page.multiviewInitSlot(0, wav("b"), 2)
        assertEquals(listOf(MAIN, PREVIEW), listOf(slot(1).currentRole, slot(0).currentRole))
        assertEquals(listOf(1f, 0f), listOf(exo(1).volume, exo(0).volume)) // previews are muted
        // The third argument is a start position, reported back as 2.
        assertEquals(2L, page.multiviewGetPosition(0))
        page.multiviewInitSlot(2, wav("c"), 0, wav("c-low"))
        // LOW_END allows 2 players, so slot 2 is refused and the page gets its index.
        assertEquals(fallback("NORMAL", 2, 2), script)
        assertNull(slots()[2])
    }

    @Test fun activeSlotSwapsRolesAndSources() {
        page.multiviewEnter()
        // The fourth argument is a low-quality source, which a PREVIEW slot plays and MAIN does
        // not.
        page.multiviewInitSlot(0, wav("a"), 0, wav("a-low"))
        page.multiviewInitSlot(1, wav("b"), 0, wav("b-low"))
        assertEquals(listOf(wav("a"), wav("b-low")), listOf(uri(0), uri(1)))
        page.multiviewSetActiveSlot(1)
        assertEquals(js("multiviewActiveSlotChanged", 1), script)
        assertEquals(listOf(PREVIEW, MAIN), listOf(slot(0).currentRole, slot(1).currentRole))
        // Swapping roles also swaps sources: the new preview loads "a-low", the new main "b".
        assertEquals(listOf(wav("a-low"), wav("b")), listOf(uri(0), uri(1)))
        page.multiviewDestroySlot(1) // MAIN goes to the lowest live slot
        assertEquals(js("multiviewActiveSlotChanged", 0), script)
        assertEquals(listOf(MAIN, wav("a")), listOf(slot(0).currentRole, uri(0)))
    }

    @Test fun slotControlsAndQueries() {
        page.multiviewEnter()
        page.multiviewInitSlot(0, wav("a"))
        page.multiviewPause(0)
        realTime { exo(0).playbackState == Player.STATE_READY }
        // Playing state, duration and position, in seconds: paused, 4 s long, at 0.
        assertEquals(listOf(false, 4L, 0L), queries())
        page.multiviewPlay(0)
        assertTrue(page.multiviewIsPlaying(0))
        page.multiviewPause(0)
        page.multiviewSeekTo(0, 3)
        page.multiviewSetVolume(0, 0.5f)
        assertEquals(listOf(false, 4L, 3L, 0.5f), queries() + exo(0).volume)
        page.multiviewDestroySlot(0)
        // Queries on a destroyed slot return false and zeros.
        assertEquals(listOf(false, 0L, 0L), queries())
    }

    @Test fun engineChoiceForLaterSlots() {
        page.multiviewEnter()
        // The engine name is matched without regard to case, as "vlc" here and "EXO" later show.
        page.multiviewSetEngine("vlc")
        page.multiviewInitSlot(0, wav("a"))
        ShadowLooper.idleMainLooper(1, SECONDS)
        // VLC slots are wrapped in a FrameLayout holding the VLC layout; Exo slots add a
        // PlayerView directly.
        assertTrue((overlay.getChildAt(0) as FrameLayout).getChildAt(0) is VLCVideoLayout)
        // After one second of looper time the VLC slot reports playing at 1 s of 4.
        assertEquals(listOf(true, 4L, 1L), queries())
        page.multiviewSetEngine("EXO")
        page.multiviewInitSlot(1, wav("b"))
        assertTrue(overlay.getChildAt(1) is PlayerView)
    }

    @Test fun performanceFallback() {
        page.multiviewEnter()
        page.multiviewInitSlot(0, wav("a"))
        page.multiviewInitSlot(1, wav("b"))
        val before = script
        manager.onDegraded(DROPPED_FRAMES, snapshot)
        manager.onDegraded(BUFFERING, snapshot)
        // DROPPED_FRAMES and BUFFERING give PREVIEW_360P then PREVIEW_240P: a toast but no script,
        // main capped at LOW_END's 480 and the preview at 240.
        assertEquals(listOf("Multiview: optimized mode", before, listOf(480, 240)), listOf(toast(), script, heights())) // page not told
        repeat(2) { manager.onHealthy(snapshot) }
        // Two healthy reports bring the preview back to 360.
        assertEquals(listOf(480, 360), heights())
        manager.onDegraded(THERMAL, snapshot)
        // At THREE_VIEW a LOW_END device is still held to 2 players, yet slot 1 is dropped.
        assertEquals(listOf(fallback("THREE_VIEW", 2, 1), reduced, listOf(true, false)), listOf(script, toast(), live().take(2)))
        manager.onDegraded(MEMORY, snapshot)
        // TWO_VIEW drops nothing here, and slot 1 can be started again afterwards.
        assertEquals(fallback("TWO_VIEW", 2, -1), script)
        page.multiviewInitSlot(1, wav("b"))
        manager.onDegraded(CPU, snapshot)
        val off = "Multiview is turned off on this device"
        // DISABLED allows one player and removes slot 1 again, with -1 as the dropped index.
        assertEquals(listOf(fallback("DISABLED", 1, -1, off), off, listOf(true, false)), listOf(script, toast(), live().take(2)))
    }

    @Test fun hardwareDecoderBudget() {
        var configured = 0 // a hardware AVC decoder that holds two instances at once
        // The third configuration throws, so only two AVC instances configure.
        registerDecoder("c2.hw.avc", "video/avc") { if (++configured > 2) error("no more instances") }
        // This decoder fails on every configuration.
        registerDecoder("c2.hw.alaw", "audio/g711-alaw") { error("decoder died") }
        page.multiviewForceMaxPlayers(3)
        page.multiviewEnter()
        page.multiviewInitSlot(0, wav("alaw"))
        page.multiviewInitSlot(1, wav("a"))
        page.multiviewInitSlot(2, wav("b"))
        assertEquals(listOf(false, false, true), software()) // the third slot is past the budget
        realTime { software()[0] } // slot 0's decoder fails: it goes to software, the budget to 1
        page.multiviewDestroySlot(2)
        page.multiviewInitSlot(2, wav("b"))
        // Slot 1 keeps the one hardware place left, so the new slot 2 stays in software.
        assertEquals(listOf(true, false, true), software())
    }

    // For example js("multiviewActiveSlotChanged", 1) gives "window.multiviewActiveSlotChanged &&
    // window.multiviewActiveSlotChanged(1);".
    private fun js(name: String, vararg args: Any) = "window.$name && window.$name(${args.joinToString(", ")});"
    // Level and message are quoted, counts are not.
    private fun fallback(level: String, players: Int, dropped: Int, message: String = reduced) =
        js("multiviewFallback", "\"$level\"", players, dropped, "\"$message\"")

    private fun views() = listOf(host.activity.exoPlayerView, host.activity.findViewById<View>(R.id.vlc_parent), overlay)
        .map { it.visibility } + overlay.childCount
    private fun queries() = listOf(page.multiviewIsPlaying(0), page.multiviewGetDuration(0), page.multiviewGetPosition(0))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    // Indexed by slot number, with null where no slot exists.
    private fun slots() = getField<Array<MultiviewSlotController?>>(manager, "slots")
    private fun slot(i: Int) = slots()[i]!!
    private fun live() = slots().map { it != null }
    private fun exo(i: Int) = getField<ExoPlayer>(slot(i), "exoPlayer")
    private fun uri(i: Int) = exo(i).currentMediaItem!!.localConfiguration!!.uri.toString()
    // The track-selection height ceilings of slots 0 and 1.
    private fun heights() = (0..1).map { exo(it).trackSelectionParameters.maxVideoHeight }
    // Whether slots 0 to 2 were told to prefer a software decoder; all three must exist.
    private fun software() = (0..2).map { getField<Boolean>(slot(it), "preferSoftwareDecoder") }
    private fun layout() = (getField<View>(slot(0), "playerView").layoutParams as FrameLayout.LayoutParams)
        .run { listOf(width, height, leftMargin, topMargin) }

    /** Exo needs real time: up to 5 s of it, the clock running twice as fast. */
    private fun realTime(done: () -> Boolean) = repeat(500) {
        // Returns from realTime as soon as the condition holds; after 500 rounds it gives up
        // quietly and the caller's next assertion fails instead.
        if (done()) return
        Thread.sleep(10)
        // Idling the main looper runs the callbacks ExoPlayer posts from its playback thread.
        ShadowLooper.idleMainLooper(20, MILLISECONDS)
    }

    /** A 4 s WAV file, 8 kHz mono: 16-bit PCM, or 8-bit A-law for "alaw". */
    private fun wav(name: String): String {
        // Bytes per sample: 1 for A-law, 2 for 16-bit PCM.
        val n = if (name == "alaw") 1 else 2
        // 8000 samples for 4 s is 32000 samples, times n bytes; format tag 11-5n gives 1 (PCM) for
        // n=2 and 6 (A-law) for n=1; byte rate 8000n, block align n, 8n bits per sample.
        val b = ByteBuffer.allocate(44 + 32000 * n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 32000 * n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort((11 - 5 * n).toShort()).putShort(1).putInt(8000).putInt(8000 * n)
            .putShort(n.toShort()).putShort((8 * n).toShort()).put("data".toByteArray()).putInt(32000 * n)
        // Written once per name into the cache dir; the returned file URI is also the expected
        // value in source checks.
        return File(host.activity.cacheDir, "$name.wav").apply { if (!exists()) writeBytes(b.array()) }.toUri().toString()
    }
}
