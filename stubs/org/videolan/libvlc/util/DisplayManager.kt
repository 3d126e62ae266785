// Stand-in for LibVLC's org.videolan.libvlc.util.DisplayManager. The served libvlc-all AAR carries
// only Android native libraries and ends the whole process when they cannot be loaded, so it
// cannot run here. The app only passes null for it to MediaPlayer.attachViews, so it has no members.
package org.videolan.libvlc.util

/** The external-display helper a player may be attached with; the app attaches without one. */
class DisplayManager
