package app.zalrevel.android.players

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Falls back to plain HTTP for hosts that are given an HTTPS URI on a custom
 * port but answer in plain HTTP.
 *
 * Strategy:
 *  - URIs that are not HTTPS on a custom port pass through unchanged.
 *    :443 never falls back.
 *  - Hosts already known to answer in plain HTTP are opened with http:// directly.
 *  - Otherwise the HTTPS URI is tried first. If it fails with a TLS error that
 *    holds no certificate/trust error, the request is retried with http:// and
 *    the host is remembered as plain HTTP, so later requests skip the failing
 *    first try. Real certificate/trust failures keep failing loudly.
 */
class PlainHttpFallbackDataSource(
    private val upstream: DataSource,
) : DataSource {

    class Factory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            PlainHttpFallbackDataSource(upstreamFactory.createDataSource())
    }

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        if (!isHttpsOnCustomPort(uri)) {
            return upstream.open(dataSpec)
        }
        // Host already known to answer in plain HTTP: use http:// directly.
        if (uri.authority in plainHttpAuthorities) {
            return upstream.open(dataSpec.withUri(withHttpScheme(uri)))
        }
        return try {
            upstream.open(dataSpec)
        } catch (e: IOException) {
            // A certificate/trust failure never falls back to plain HTTP:
            // keep failing loudly so the user sees why.
            if (!isTlsFailureWithoutTrustError(e)) throw e
            upstream.close()
            val len = upstream.open(dataSpec.withUri(withHttpScheme(uri)))
            uri.authority?.let { plainHttpAuthorities.add(it) }
            Log.w(TAG, "${uri.authority} answered HTTPS in plain HTTP; using http:// for this host")
            len
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun close() = upstream.close()

    companion object {
        private const val TAG = "PlainHttpFallback"

        // "host:port" authorities that proved to answer in plain HTTP.
        // Process-lifetime memory.
        private val plainHttpAuthorities: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

        private const val HTTPS_DEFAULT_PORT = 443

        private fun isHttpsOnCustomPort(uri: Uri): Boolean =
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.port != -1 && uri.port != HTTPS_DEFAULT_PORT

        private fun withHttpScheme(uri: Uri): Uri =
            uri.buildUpon().scheme("http").build()

        /**
         * Recognises the "HTTPS URL answered in plain HTTP" handshake failure
         * without matching an actual certificate error. Walking the causes handles
         * wrappers that carry the SSL exception only further down the cause chain.
         */
        private fun isTlsFailureWithoutTrustError(throwable: Throwable): Boolean {
            val causes = generateSequence(throwable) { it.cause }.toList()
            return causes.any { it is SSLException } &&
                causes.none {
                    it is CertificateException ||
                        it is CertPathValidatorException ||
                        it is SSLPeerUnverifiedException
                }
        }
    }
}
