// Stand-in for LibVLC's org.videolan.libvlc.LibVLC (the library instance players and media are
// made from). The served libvlc-all AAR carries only Android native libraries and ends the whole
// process when they cannot be loaded, so it cannot run here. Only the members the app calls.
package org.videolan.libvlc

import android.content.Context

/**
 * The library instance shared by players and media. The options are accepted as VLC takes them;
 * this stand-in decodes nothing, so none of them changes its behaviour. Once released, no media or
 * player can be made from it.
 */
class LibVLC(context: Context, options: List<String>?) {

    constructor(context: Context) : this(context, null)

    /** Used to open content:// media. */
    internal val appContext: Context = context.applicationContext ?: context

    @Volatile
    private var released = false

    fun release() {
        released = true
    }

    internal fun checkNotReleased() {
        check(!released) { "LibVLC is released" }
    }
}
