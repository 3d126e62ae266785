/*
 * Checks the multiview rules in isolation: the fallback controller's step-down and recovery
 * ladder, the quality, player-count and buffer ceilings for each level, and how the capability
 * detector scores RAM, hardware AVC instances and manufacturer into a device level. JUnit builds a
 * new test instance per method, so each test starts with a fresh controller at NORMAL. The shared
 * registerDecoder helper puts a fake hardware decoder into Robolectric's codec list and codec
 * factory, so detection and playback both see it.
 */
package app.zalrevel.android

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.*
import android.view.Surface
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.test.core.app.ApplicationProvider
import app.zalrevel.android.players.multiview.*
import app.zalrevel.android.players.multiview.MultiviewCapabilityDetector.Detection
import app.zalrevel.android.players.multiview.MultiviewDeviceLevel.*
import app.zalrevel.android.players.multiview.MultiviewFallbackController.Action.*
import app.zalrevel.android.players.multiview.MultiviewFallbackLevel.*
import app.zalrevel.android.players.multiview.MultiviewPerformanceMonitor.DegradeSignal.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MultiviewRulesTest {
    private val q = MultiviewQualityProfile
    private val high = q.capabilityFor(HIGH_END)
    private val c = MultiviewFallbackController(high, MultiviewMessages("optimized", "reduced", "off"), MultiviewAnalyticsLogger())
    /**
     * Reduces a Decision to [level, action, maxPlayers, userMessage] and leaves null as null, so a
     * whole run of steps is checked with a single list equality.
     */
    private fun MultiviewFallbackController.Decision?.list() = this?.let { listOf(level, action, maxPlayers, userMessage) }
    private fun step(signal: MultiviewPerformanceMonitor.DegradeSignal) = c.onDegrade(signal).list()
    private fun healthy() = c.onHealthy().list()

    @Test fun fallbackLadder() {
        val optimized = listOf(PREVIEW_360P, DOWNGRADE_PREVIEW, 4, "optimized")
        val threeViews = listOf(THREE_VIEW, DROP_PLAYER, 3, "reduced")
        // Traced ladder: the first quality step carries "optimized", the next two carry no
        // message, each view drop carries "reduced", the bottom carries "off", and a further
        // signal past DISABLED gives no decision.
        assertEquals(listOf(optimized, listOf(PREVIEW_240P, DOWNGRADE_PREVIEW, 4, null), listOf(MAIN_720P, DOWNGRADE_MAIN, 4, null),
            threeViews, listOf(TWO_VIEW, DROP_PLAYER, 2, "reduced"), listOf(DISABLED, DISABLE_MULTIVIEW, 1, "off"), null),
            listOf(DROPPED_FRAMES, BUFFERING, CPU, DROPPED_FRAMES, THERMAL, MEMORY, CPU).map(::step))
        c.reset() // told again; heat, memory skip quality steps
        // From PREVIEW_360P, THERMAL goes straight to THREE_VIEW and skips PREVIEW_240P and
        // MAIN_720P.
        assertEquals(listOf(optimized, threeViews), listOf(BUFFERING, THERMAL).map(::step))
    }

    @Test fun recoveryStreak() {
        repeat(3) { step(DROPPED_FRAMES) } // MAIN_720P
        // Recovery takes one level per two healthy reports in a row, and the count starts again
        // after each recovery, so the third report gives nothing.
        assertEquals(listOf(null, listOf(PREVIEW_240P, RECOVER_QUALITY, 4, null), null), List(3) { healthy() })
        step(BUFFERING) // MAIN_720P: the streak starts over
        assertEquals(listOf(null, PREVIEW_240P), List(2) { healthy()?.get(0) })
        repeat(4) { healthy() }
        // Two more reports lift 240P to 360P and two more reach NORMAL; nothing lies above NORMAL.
        assertEquals(listOf(NORMAL, null), listOf(c.level, healthy()))
        step(THERMAL) // dropped views are not won back
        assertEquals(listOf(null, null, null), List(3) { healthy() })
    }

    @Test fun qualityAndBufferProfiles() {
        val hd = high.copy(mainMaxHeight = 1080, mainMaxBitrate = 8_000_000, previewMaxHeight = 720, previewMaxBitrate = 3_000_000)
        val p720 = EffectiveQuality(1280, 720, 2_500_000)
        val p240 = EffectiveQuality(426, 240, 300_000)
        // At NORMAL the main ceiling takes the capability's height and bitrate; MAIN_720P and
        // DISABLED both cap it at 1280x720 and 2.5 Mbps.
        assertEquals(listOf(EffectiveQuality(854, 1080, 8_000_000), p720, p720), listOf(NORMAL, MAIN_720P, DISABLED).map { q.mainQuality(hd, it) })
        // The 360P and 240P preview caps are fixed, and 240P gives the same result for the 720p
        // copy and the plain high-end capability.
        assertEquals(listOf(EffectiveQuality(640, 720, 3_000_000), EffectiveQuality(640, 360, 500_000), p240, p240),
            listOf(NORMAL, PREVIEW_360P, PREVIEW_240P).map { q.previewQuality(hd, it) } + q.previewQuality(high, PREVIEW_240P))
        // The level only lowers the count, so a LOW_END device at THREE_VIEW keeps its own 2.
        assertEquals(listOf(4, 3, 2, 1, 2), listOf(MAIN_720P, THREE_VIEW, TWO_VIEW, DISABLED).map { q.maxPlayersFor(high, it) } +
            q.maxPlayersFor(q.capabilityFor(LOW_END), THREE_VIEW))
        val buffers = listOf(BufferProfile.MAIN, BufferProfile.PREVIEW, BufferProfile.EMERGENCY)
        assertEquals(buffers, listOf(MultiviewPlayerRole.MAIN to false, MultiviewPlayerRole.PREVIEW to false, MultiviewPlayerRole.PREVIEW to true).map { (r, m) -> q.bufferProfile(high, r, m) })
        for (p in buffers) // each one ExoPlayer takes
            // setBufferDurationsMs throws if minBuffer is below either playback threshold or
            // maxBuffer is below minBuffer, so each profile must keep that order.
            DefaultLoadControl.Builder().setBufferDurationsMs(p.minBufferMs, p.maxBufferMs, p.bufferForPlaybackMs, p.bufferForPlaybackAfterRebufferMs)
    }

    @Test fun capabilityScoring() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val seen = ArrayList<Detection>()
        fun detect(ramMb: Long): Detection {
            shadowOf(context.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = ramMb shl 20 })
            return MultiviewCapabilityDetector(context, MultiviewAnalyticsLogger()).detect().also { seen += it }
        }
        // The score is only exposed inside the reason text, as "score=N".
        fun Detection.score() = Regex("score=(-?\\d+)").find(reason)!!.groupValues[1].toInt()
        val byRam = listOf(1024L, 2048, 3072, 4096).map { detect(it) }
        assertEquals(listOf(1024L, 2048, 3072, 4096), byRam.map { it.totalRamMb })
        // Each step of 1 GB more RAM adds 2, then 1, then 0 to the score.
        assertEquals(listOf(2, 1, 0), byRam.zipWithNext { a, b -> b.score() - a.score() })
        val big = byRam[3].score()
        ShadowMediaCodecList.reset() // the codec list is read once until reset
        registerDecoder("c2.hw.avc", "video/avc")
        // One hardware AVC decoder with the default 32 instances adds 1 to the 4 GB score.
        assertEquals(listOf(32, big + 1), detect(4096).let { listOf(it.hardwareAvcInstances, it.score()) })
        ShadowMediaCodecList.reset()
        registerDecoder("c2.hw.avc", "video/avc", instances = 2)
        // With only 2 instances the score drops 1 below the no-decoder score, and the capability
        // allows 2 players.
        assertEquals(listOf(2, big - 1, 2), detect(4096).let { listOf(it.hardwareAvcInstances, it.score(), it.capability.maxPlayers) })
        ShadowMediaCodecList.reset()
        ShadowBuild.setManufacturer("Amlogic") // known low-power
        // The manufacturer alone costs 2 points, since the list was reset and no decoder is
        // registered.
        assertEquals(big - 2, detect(4096).score())
        assertEquals(q.capabilityFor(LOW_END), detect(1024).capability)
        // Every detection made above must land on these cut-offs; the reason is the failure
        // message, so a mismatch shows its score.
        for (d in seen) assertEquals(d.reason, if (d.score() >= 4) HIGH_END else if (d.score() >= 1) MID_RANGE else LOW_END, d.level)
    }
}

/** A hardware [mime] decoder; [onConfigured] runs as each instance is configured. */
internal fun registerDecoder(name: String, mime: String, instances: Int = 32, onConfigured: () -> Unit = {}) {
    // A decoder, not an encoder, with no profile levels; only video MIME types get a color format.
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(false).setProfileLevels(arrayOf())
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        .apply { if (mime.startsWith("video")) setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)) }.build()
    // Writes the limit into the capabilities object directly, so a query for supported instances
    // reports it.
    ReflectionHelpers.setField(caps, "mMaxSupportedInstances", instances)
    // Listing it as hardware accelerated lets code that picks hardware codecs find it.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setIsHardwareAccelerated(true).setCapabilities(caps).build())
    // Lets a codec with this name be created, with 4096-byte input and output buffers.
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
        // Copies each input buffer to the output unchanged.
        override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
        // A callback that throws makes that instance's configuration fail, which MultiviewTest
        // uses to cap or kill decoders.
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = onConfigured()
    }))
}
