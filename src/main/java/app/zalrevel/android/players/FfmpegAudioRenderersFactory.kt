package app.zalrevel.android.players

import android.content.Context
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Routes compressed audio (AC3, E-AC3, DTS, TrueHD) to the FFmpeg extension decoder
 * instead of the platform codecs, while everything else keeps using the
 * [DefaultRenderersFactory] platform selection.
 */
class FfmpegAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {

    init {
        // In this mode extension renderers are tried after the platform ones, so the selector
        // below must hide platform decoders for FFmpeg to get these formats.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON)
        setMediaCodecSelector(platformDecodersExceptFfmpegAudio)
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? {
        // If there is no platform sink there is no audio output, so nothing is wrapped.
        val platformSink = super.buildAudioSink(
            context,
            enableFloatOutput,
            enableAudioTrackPlaybackParams,
        ) ?: return null
        // The sink accepts only PCM, so compressed audio has to be decoded before output.
        return PcmOnlyAudioSink(platformSink)
    }

    companion object {
        /** Compressed audio formats routed to FFmpeg when the extension supports them. */
        private val FFMPEG_DECODED_AUDIO = setOf(
            MimeTypes.AUDIO_AC3,
            MimeTypes.AUDIO_E_AC3,
            MimeTypes.AUDIO_E_AC3_JOC,
            MimeTypes.AUDIO_DTS,
            MimeTypes.AUDIO_DTS_HD,
            MimeTypes.AUDIO_TRUEHD,
        )

        /**
         * Behaves like [MediaCodecSelector.DEFAULT] but returns no platform decoders for the
         * formats FFmpeg decodes, so the enabled extension renderer handles them instead.
         */
        private val platformDecodersExceptFfmpegAudio = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            if (decodesWithFfmpeg(mimeType)) {
                // With no platform decoder, the platform audio renderer cannot claim the format,
                // so it falls through to the FFmpeg renderer.
                emptyList()
            } else {
                // Listed formats that the loaded FFmpeg build cannot decode also land here and
                // keep platform decoding.
                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            }
        }

        /** True when [mimeType] is a compressed codec the FFmpeg extension will decode. */
        fun decodesWithFfmpeg(mimeType: String): Boolean =
            mimeType in FFMPEG_DECODED_AUDIO && FfmpegLibrary.supportsFormat(mimeType)
    }

    /** Forwarding sink that reports support only for decoded PCM audio. */
    private class PcmOnlyAudioSink(
        sink: AudioSink,
    ) : ForwardingAudioSink(sink) {
        /**
         * Rejecting compressed input stops formats such as AC3 from going straight to the output,
         * so they must arrive already decoded.
         */
        override fun supportsFormat(format: Format): Boolean =
            isPcm(format) && super.supportsFormat(format)

        override fun getFormatSupport(format: Format): Int =
            if (isPcm(format)) super.getFormatSupport(format)
            else AudioSink.SINK_FORMAT_UNSUPPORTED

        private fun isPcm(format: Format): Boolean =
            format.sampleMimeType == MimeTypes.AUDIO_RAW
    }
}
