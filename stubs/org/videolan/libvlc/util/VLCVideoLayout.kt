// Stand-in for LibVLC's org.videolan.libvlc.util.VLCVideoLayout, the FrameLayout a MediaPlayer
// draws its video into. The served libvlc-all AAR carries only Android native libraries and ends
// the whole process when they cannot be loaded, so it cannot run here. Only the constructors the
// app (code and layout XML) uses.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A plain FrameLayout: MediaPlayer.attachViews takes it as the video's place on screen. */
class VLCVideoLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs)
