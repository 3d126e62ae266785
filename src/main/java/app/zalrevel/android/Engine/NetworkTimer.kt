package app.zalrevel.android.Engine

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

/**
 * Watches the connectivity while the activity is in the foreground: every [CHECK_INTERVAL_MS] it
 * checks the active network on the main looper. On loss the engine shows the network-error page;
 * when the network is back the app's page loads again.
 *
 * There is one watch for the app: starting a timer stops the one running before it, and whether
 * the network-error page is up is kept across timers.
 */
class NetworkTimer(private val activity: Activity, private val engine: WebEngine) {
    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            checkNetwork()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun startNetworkCheckTimer() {
        running?.stopNetworkCheckTimer()
        running = this
        handler.post(check)
    }

    fun stopNetworkCheckTimer() {
        handler.removeCallbacks(check)
        if (running === this) running = null
    }

    @Suppress("Deprecation")
    private fun isConnected(): Boolean {
        val connManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        return connManager.activeNetworkInfo?.isConnected == true
    }

    private fun checkNetwork() {
        val connected = isConnected()
        if (!connected && !networkErrorShown) {
            networkErrorShown = true
            engine.showNetworkErrorPage()
        } else if (connected && networkErrorShown) {
            networkErrorShown = false
            engine.reloadApp()
        }
    }

    companion object {
        const val CHECK_INTERVAL_MS = 5_000L

        /** The timer started last, while it runs. */
        private var running: NetworkTimer? = null

        /** The network was found down and the network-error page is up. */
        private var networkErrorShown = false
    }
}
