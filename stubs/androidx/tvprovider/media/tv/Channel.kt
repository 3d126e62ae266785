// Stand-in for androidx.tvprovider's androidx.tvprovider.media.tv.Channel, which the registry does
// not serve. Only the members the app calls, handing on to the platform's
// android.media.tv.TvContract (column names, ContentValues).
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract
import android.net.Uri

/** A channel row of the TV provider, as the values inserted into TvContract.Channels. */
class Channel private constructor(private val values: ContentValues) {

    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        /** One of TvContract.Channels' TYPE_ values, e.g. TYPE_PREVIEW for a home-screen channel. */
        fun setType(type: String) = apply { values.put(TvContract.Channels.COLUMN_TYPE, type) }

        fun setDisplayName(displayName: String) =
            apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName) }

        /** What opens when the user picks the channel's app link. */
        fun setAppLinkIntentUri(uri: Uri) =
            apply { values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()) }

        fun build() = Channel(ContentValues(values))
    }
}
