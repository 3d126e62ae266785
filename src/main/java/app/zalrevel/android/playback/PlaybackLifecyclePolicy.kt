/*
 * Pure rules for the player when the app leaves or returns to the foreground, deciding pausing and
 * video use from three flags.
 */
package app.zalrevel.android.playback

object PlaybackLifecyclePolicy {
    /**
     * Playback pauses only when background playback is off and picture-in-picture is not active;
     * video stays on only in picture-in-picture without audio-only. Example: background on, no
     * PiP, audio-only off gives pause false and video false.
     */
    fun onBackground(
        backgroundPlaybackEnabled: Boolean,
        inPictureInPicture: Boolean,
        audioOnlyEnabled: Boolean,
    ): BackgroundPlaybackDecision = BackgroundPlaybackDecision(
        pausePlayback = !backgroundPlaybackEnabled && !inPictureInPicture,
        enableVideo = inPictureInPicture && !audioOnlyEnabled,
    )

    fun videoEnabledOnResume(audioOnlyEnabled: Boolean): Boolean = !audioOnlyEnabled
}
