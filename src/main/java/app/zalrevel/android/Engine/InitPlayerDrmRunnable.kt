/*
 * Forwards url, ms, adTagUrl, userAgent and the DrmConfig to initPlayerDrm on target's player. The
 * call is skipped when outer's bridge gate is closed or its activity is destroyed.
 */
package app.zalrevel.android.Engine

import app.zalrevel.android.players.DrmConfig

class InitPlayerDrmRunnable(private val outer: WebAppInterface, private val target: WebAppInterface, private val url: String, private val ms: Long, private val adTagUrl: String, private val userAgent: String, private val drm: DrmConfig) : Runnable {
        override fun run() {
            if (!outer.bridgeGate.isOpen || outer.activity.isDestroyed) return
            target.player.initPlayerDrm(url, ms, adTagUrl, userAgent, drm)
        }
    }
