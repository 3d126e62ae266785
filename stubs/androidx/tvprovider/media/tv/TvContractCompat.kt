// Stand-in for androidx.tvprovider's androidx.tvprovider.media.tv.TvContractCompat, which the
// registry does not serve. Only the members the app calls, handing on to the platform's
// android.media.tv.TvContract (the same authority, URIs and column names).
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

object TvContractCompat {

    /** The URI of one channel's preview programs (content://android.media.tv/preview_program?channel=ID). */
    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri =
        TvContract.buildPreviewProgramsUriForChannel(channelId)

    object Channels {
        val CONTENT_URI: Uri get() = TvContract.Channels.CONTENT_URI
        const val _ID = BaseColumns._ID
        const val COLUMN_PACKAGE_NAME = TvContract.Channels.COLUMN_PACKAGE_NAME
        const val COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME
    }

    object PreviewPrograms {
        val CONTENT_URI: Uri get() = TvContract.PreviewPrograms.CONTENT_URI
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
    }
}
