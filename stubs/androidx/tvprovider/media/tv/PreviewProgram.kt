// Stand-in for androidx.tvprovider's androidx.tvprovider.media.tv.PreviewProgram, which the
// registry does not serve. Only the members the app calls, handing on to the platform's
// android.media.tv.TvContract (column names, ContentValues).
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract
import android.net.Uri

/** A program of a preview channel, as the values inserted into TvContract.PreviewPrograms. */
class PreviewProgram private constructor(private val values: ContentValues) {

    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        fun setChannelId(channelId: Long) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }

        /** One of TvContractCompat.PreviewProgramColumns' TYPE_ values, e.g. TYPE_MOVIE. */
        fun setType(type: Int) = apply { values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type) }

        fun setTitle(title: String) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title) }

        /** The short description shown under the program's card. */
        fun setDescription(description: String) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description) }

        fun setPosterArtUri(uri: Uri) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }

        /** What opens when the user picks the program. */
        fun setIntentUri(uri: Uri) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }

        /** The app's own id for the program. */
        fun setInternalProviderId(id: String) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }

        fun build() = PreviewProgram(ContentValues(values))
    }
}
