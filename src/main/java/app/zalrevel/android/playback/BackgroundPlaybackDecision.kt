/*
 * Carries the two outcomes that the playback policy decides when the app goes to the background.
 */
package app.zalrevel.android.playback

data class BackgroundPlaybackDecision(
    val pausePlayback: Boolean,
    val enableVideo: Boolean,
)
