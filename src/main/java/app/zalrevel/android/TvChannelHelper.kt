package app.zalrevel.android

import android.content.ContentUris
import android.content.Context
import android.media.tv.TvContract
import android.net.Uri
import android.util.Log

import androidx.preference.PreferenceManager
import androidx.tvprovider.media.tv.Channel

import java.io.IOException

class TvChannelHelper(private val context: Context) {

    /**
     * Retrieves or creates a channel and returns its ID.
     */
    @Throws(IOException::class)
    fun getOrCreateChannel(channelName: String, appUri: String): Long {
        // Check if channel ID exists in SharedPreferences
        val existingChannelId = getChannelIdFromPrefs()
        // -1 means nothing is stored. A stored id is returned without checking that the provider
        // still has the channel.
        if (existingChannelId != -1L) {
            return existingChannelId
        }

        // Look for an existing channel of this package
        val columnNames = arrayOf(
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_PACKAGE_NAME,
            TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
            TvContract.Channels.COLUMN_TYPE
        )

        // The query targets the channels table and keeps only rows owned by this package; the first
        // matching row is used.
        context.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            columnNames,
            "${TvContract.Channels.COLUMN_PACKAGE_NAME} = ?",
            arrayOf(context.packageName),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Channel exists, retrieve its ID
                val channelId = cursor.getLong(cursor.getColumnIndex(TvContract.Channels._ID))
                Log.d(TAG, "Channel already exists. ID: $channelId")
                // Caching the id lets later calls skip the provider query.
                saveChannelIdToPrefs(channelId) // Save to SharedPreferences
                return channelId
            }
        }

        // Channel does not exist, create a new one
        val channel = Channel.Builder()
            .setType(TvContract.Channels.TYPE_PREVIEW)
            .setDisplayName(channelName)
            .setAppLinkIntentUri(Uri.parse(appUri))
            .build()

        val channelUri = context.contentResolver.insert(
            TvContract.Channels.CONTENT_URI,
            channel.toContentValues()
        ) ?: throw IllegalStateException("Unable to create channel")

        // The id is the trailing numeric segment of the returned URI; a URI ending in /42 gives
        // 42.
        val channelId = ContentUris.parseId(channelUri) // Extract channel ID
        saveChannelIdToPrefs(channelId) // Save to SharedPreferences
        Log.d(TAG, "Channel created successfully. ID: $channelId")
        return channelId
    }

    /**
     * Saves the channel ID to SharedPreferences.
     */
    private fun saveChannelIdToPrefs(channelId: Long) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit()
            .putLong(PREF_CHANNEL_ID, channelId)
            .apply()
        Log.d(TAG, "Channel ID saved to SharedPreferences: $channelId")
    }

    /**
     * Retrieves the channel ID from SharedPreferences.
     */
    private fun getChannelIdFromPrefs(): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getLong(PREF_CHANNEL_ID, -1L)
    }

    companion object {
        private const val TAG = "TvChannelHelper"
        private const val PREF_CHANNEL_ID = "pref_channel_id"
    }
}
