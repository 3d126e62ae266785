/*
 * Computes the device screen height divided by the layout height and stores it in holder[0]. The
 * latch is counted down in finally, so a waiter is released even if the gate check returns early
 * and leaves holder unchanged.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.CountDownLatch

class GetKeyboardHeightRatioRunnable(private val outer: WebAppInterface, private val holder: MutableList<Any?>, private val latch: CountDownLatch, private val target: WebAppInterface) :
            Runnable {
            override fun run() {
                try {
                    if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
                    val webViewHeight = WebEngine.webView?.height ?: 0
                    val fallbackHeight = target.activity.window.decorView.height
                    // Fall back to the window's decor view when the web view has no height yet
                    val totalHeight = if (webViewHeight > 0) webViewHeight else fallbackHeight

                    // The zero check avoids an infinite or NaN float result. For example, a screen
                    // of 2400 over a web view of 1200 gives 2.0, and with both heights at 0 the
                    // ratio is 0f.
                    val ratio =
                        if (totalHeight == 0) 0f
                        else (target.device.getScreenHeight().toFloat() / totalHeight.toFloat())

                    holder[0] = ratio
                } finally {
                    latch.countDown()
                }
            }
        }
