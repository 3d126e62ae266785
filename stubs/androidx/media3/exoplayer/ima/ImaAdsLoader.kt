// Stand-in for Media3's IMA ads loader, androidx.media3.exoplayer.ima.ImaAdsLoader
// (media3-exoplayer-ima), which the registry does not serve. It loads no ads: the content plays
// without any. Only the members the app calls, and Media3's AdsLoader interface it implements.
package androidx.media3.exoplayer.ima

import android.content.Context
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import java.io.IOException

/**
 * An AdsLoader that inserts no ads. AdsMediaSource waits for an ad playback state before it
 * prepares the content, so start() answers at once with one that has no ad groups, and the content
 * plays as it would without an ad tag.
 */
class ImaAdsLoader private constructor() : AdsLoader {

    class Builder(context: Context) {
        fun build(): ImaAdsLoader = ImaAdsLoader()
    }

    /** Ads would play in this player; with no ads there is nothing to hand it. */
    override fun setPlayer(player: Player?) {}

    /** Nothing is loaded, so nothing is held. */
    override fun release() {}

    /** No ad media is ever loaded, so the content types ads may take do not matter. */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}

    /** There are no ad groups, so no ad is ever prepared. */
    override fun handlePrepareComplete(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
    ) {}

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException,
    ) {}
}
