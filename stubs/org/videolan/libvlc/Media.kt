// Stand-in for LibVLC's org.videolan.libvlc.Media (a media a MediaPlayer plays, with its options).
// The served libvlc-all AAR carries only Android native libraries and ends the whole process when
// they cannot be loaded, so it cannot run here. Only the members the app calls.
package org.videolan.libvlc

import android.net.Uri
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A media location (file path, file://, content://, http:// or https://) and its VLC options.
 * This stand-in decodes nothing: opening a media reads its first bytes to prove it can be opened,
 * and takes its length from a WAV header when it has one. Any other content has no known length
 * and plays on like a live stream until it is stopped.
 */
class Media(libVLC: LibVLC, val uri: Uri) {

    constructor(libVLC: LibVLC, path: String) : this(libVLC, Uri.fromFile(File(path)))

    private val appContext = libVLC.appContext
    private val options = ArrayList<String>()

    init {
        libVLC.checkNotReleased()
    }

    /** A VLC media option such as ":http-user-agent=Agent/1.0" or ":network-caching=1500". */
    fun addOption(option: String) {
        synchronized(options) { options.add(option) }
    }

    /** Network media are opened off the main thread, as VLC opens every media on its own. */
    internal val isNetwork: Boolean
        get() = uri.scheme?.lowercase() in NETWORK_SCHEMES

    /**
     * Opens the media and reads its header: its length in milliseconds, or 0 when the content
     * does not tell it. Throws IOException when the media cannot be opened.
     */
    internal fun open(): Long = openStream().use { input -> wavLengthMs(input) }

    private fun optionValue(name: String): String? = synchronized(options) {
        options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')
    }

    private fun openStream(): InputStream = when (uri.scheme?.lowercase()) {
        null, "file" -> FileInputStream(uri.path ?: throw FileNotFoundException(uri.toString()))
        "content", "android.resource" ->
            appContext.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException(uri.toString())
        in NETWORK_SCHEMES -> openHttp()
        else -> throw IOException("Cannot open ${uri.scheme} media here: $uri")
    }

    private fun openHttp(): InputStream {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        optionValue("http-user-agent")?.let { connection.setRequestProperty("User-Agent", it) }
        val code = connection.responseCode
        if (code >= 400) {
            connection.disconnect()
            throw IOException("HTTP $code for $uri")
        }
        return connection.inputStream
    }

    /**
     * The length a RIFF/WAVE header gives: the data chunk's size over the format's byte rate.
     * For example 88200 data bytes at 44100 bytes a second last 2000 ms.
     */
    private fun wavLengthMs(input: InputStream): Long {
        val data = DataInputStream(BufferedInputStream(input))
        try {
            val riff = ByteArray(12)
            data.readFully(riff)
            if (ascii(riff, 0) != "RIFF" || ascii(riff, 8) != "WAVE") return 0L
            var byteRate = 0L
            val header = ByteArray(8)
            while (true) {
                data.readFully(header)
                val size = littleEndian(header, 4)
                when (ascii(header, 0)) {
                    "fmt " -> {
                        val format = ByteArray(size.toInt())
                        data.readFully(format)
                        if (size >= 12) byteRate = littleEndian(format, 8)
                        if (size % 2 == 1L) data.skipBytes(1)
                    }
                    "data" -> return if (byteRate > 0) size * 1000 / byteRate else 0L
                    else -> skipFully(data, size + size % 2)
                }
            }
        } catch (_: EOFException) {
            return 0L
        }
    }

    private fun skipFully(data: DataInputStream, count: Long) {
        var left = count
        while (left > 0) {
            val skipped = data.skip(left)
            if (skipped > 0) {
                left -= skipped
            } else {
                data.readByte()
                left--
            }
        }
    }

    private fun ascii(bytes: ByteArray, at: Int) = String(bytes, at, 4, Charsets.US_ASCII)

    private fun littleEndian(bytes: ByteArray, at: Int): Long =
        (0 until 4).fold(0L) { value, i -> value or ((bytes[at + i].toLong() and 0xFF) shl (8 * i)) }

    private companion object {
        val NETWORK_SCHEMES = setOf("http", "https")
        const val NETWORK_TIMEOUT_MS = 10_000
    }
}
