/*
 * Starts the app in MainActivity under Robolectric through a Host, optionally with a deep link,
 * and prints the resulting state instead of asserting anything; it is run by hand with the command
 * in the class comment.
 */
package app.zalrevel.android

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric, the app's host here, and prints what runs.
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=myapp://content/ID]`
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // System.getProperty gives null when -Dlink is not passed, and Host takes that value as it
        // is.
        val host = Host(System.getProperty("link"))
        val activity = host.activity
        // Only VISIBLE prints shown; INVISIBLE and GONE both print hidden.
        fun shows(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("MainActivity is ${activity.lifecycle.currentState}")
        println("web view loads: ${host.shadowWebView.lastLoadedUrl}")
        println("bridge: \"Android\" -> ${host.bridge.javaClass.name}")
        println("EXO player view: ${shows(R.id.idExoPlayerVIew)}, VLC player view: ${shows(R.id.vlc_parent)}, multiview overlay: ${shows(R.id.multiview_overlay)}")
        host.lastScript?.let { println("last script sent to the page: $it") }
        host.close()
    }
}
