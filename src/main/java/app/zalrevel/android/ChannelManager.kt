/*
 * Publishes movie-type preview programs to Android TV home-screen channels and removes them again
 * through the TV provider's content resolver. A channel id comes from getOrCreateChannel, and
 * addProgramToChannel inserts a PreviewProgram under it, storing programId both as the internal
 * provider id and as the tail of the intent URI. deleteProgram removes a row by its returned URI,
 * while deleteProgramByProgramId finds rows by programId across the channels that
 * listOurChannelIds reports for this package. Insertion and the id-based scan do their work only
 * on API 26 or later.
 */
package app.zalrevel.android

import android.content.ContentUris
import android.content.Context
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat

class ChannelManager(private val context: Context) {

    // Function to get or create a channel
    fun getOrCreateChannel(channelName: String, appUri: String): Long {
        // Any exception from the helper is printed and turned into -1, which addProgramToChannel
        // takes as a missing channel.
        return try {
            TvChannelHelper(context).getOrCreateChannel(channelName, appUri)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    // Function to add a program to a channel
    fun addProgramToChannel(
        channelId: Long,
        title: String,
        description: String,
        programId: String,
        posterArtUri: String,
        intentUri: String
    ): Uri? {
        // A negative id never inserts anything; this branch only logs provider authorities and the
        // rows read from a fixed content URI, then falls through to return null.
        if (channelId < 0) {
            Log.d(TAG, "Channel not found. ID: $channelId")
            val providers =
                context.packageManager.queryContentProviders(null, 0, 0)
            for (provider in providers) {
                provider.authority?.let { Log.d("ContentProvider", "Authority: $it") }
            }
            val sourceUri = Uri.parse("content://com.droidlogic.tv.database/")
            context.contentResolver.query(
                sourceUri,
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val channelId = cursor.getLong(cursor.getColumnIndex(TvContract.Channels._ID))
                    Log.d(TAG, "Channel ID: $channelId")
                    val title =
                        cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))
                    Log.i(TAG, "addProgramToChannel: $title")
                    // moveToFirst has already consumed the first row, so this loop logs the rest
                    // starting from the second row.
                    while (cursor.moveToNext()) {
                        val channelId =
                            cursor.getLong(cursor.getColumnIndex(TvContract.Channels._ID))
                        Log.d(TAG, "Channel ID: $channelId")
                        val title =
                            cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))
                        Log.i(TAG, "addProgramToChannel: $title")
                    }
                }
            }
        } else {
            // The intent URI is built from programId, not from the intentUri argument, and
            // programId is also the internal provider id; deleteProgramByProgramId matches rows on
            // either of these.
            val previewProgram = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setTitle(title)
                .setDescription(description)
                .setPosterArtUri(Uri.parse(posterArtUri))
                .setIntentUri(Uri.parse("myapp://content/my_movie/$programId"))
                .setInternalProviderId(programId)
                .build()

            var mProgramUri: Uri? = null

            // Below API 26 no insert runs, so mProgramUri stays null and the call ends in the
            // IllegalStateException below instead of returning null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mProgramUri = context.contentResolver.insert(
                    TvContract.PreviewPrograms.CONTENT_URI,
                    previewProgram.toContentValues()
                )
            }

            if (mProgramUri == null) {
                throw IllegalStateException("Unable to insert program")
            } else {
                Log.d(TAG, "Program added successfully. URI: $mProgramUri")
                return mProgramUri
            }
        }

        // Only the negative-channel branch reaches this return.
        return null
    }

    // Function to delete a program from a channel
    fun deleteProgram(programUri: Uri): Boolean {
        // The query serves as an existence check before deleting; a null cursor skips the block
        // and yields false, and use closes the cursor even on the early return inside it.
        context.contentResolver.query(programUri, null, null, null, null)?.use { cursor ->
            return if (cursor.moveToFirst()) {
                // Delete the program
                val rowsDeleted = context.contentResolver.delete(programUri, null, null)
                if (rowsDeleted > 0) {
                    Log.d(TAG, "Program deleted successfully. ID: $programUri")
                    true
                } else {
                    Log.d(TAG, "Failed to delete the program. ID: $programUri")
                    false
                }
            } else {
                Log.d(TAG, "Program not found. ID: $programUri")
                false
            }
        }
        return false
    }

    /**
     * Find and delete the preview program rows matching programId.
     *
     * Scans every preview program of every channel owned by this package
     * (falling back to currentChannelId if none is found), matches rows by
     * internal provider id or intent URI, and deletes each by its direct row URI.
     */
    fun deleteProgramByProgramId(currentChannelId: Long, programId: String?): Boolean {
        // A null or empty programId is rejected before any query, so an empty id can never match
        // every row by suffix.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (programId.isNullOrEmpty()) {
            Log.d(TAG, "deleteProgramByProgramId: invalid programId=$programId")
            return false
        }
        Log.d(
            TAG,
            "deleteProgramByProgramId: looking for programId=$programId (currentChannelId=$currentChannelId)"
        )

        val ourChannelIds = listOurChannelIds()
        Log.d(TAG, "deleteProgramByProgramId: our channels=$ourChannelIds")
        // The caller's channel is scanned only when no channel of this package was found and the
        // id is not negative.
        if (ourChannelIds.isEmpty() && currentChannelId >= 0) {
            ourChannelIds.add(currentChannelId)
        }

        val intentUriTarget = "myapp://content/my_movie/$programId"
        val rowIds = mutableListOf<Long>()
        for (chId in ourChannelIds) {
            val channelUri = TvContractCompat.buildPreviewProgramsUriForChannel(chId)
            val projection = arrayOf(
                "_id",
                "internal_provider_id",
                "intent_uri",
                "title"
            )
            try {
                // A failed query on one channel is logged and the scan moves on to the next
                // channel.
                context.contentResolver.query(channelUri, projection, null, null, null)?.use { c ->
                    var rows = 0
                    while (c.moveToNext()) {
                        rows++
                        val rowId = c.getLong(c.getColumnIndex("_id"))
                        val ipid = c.getString(c.getColumnIndex("internal_provider_id"))
                        val iurl = c.getString(c.getColumnIndex("intent_uri"))
                        val title = c.getString(c.getColumnIndex("title"))
                        Log.d(
                            TAG,
                            "  channel=$chId row=$rowId title=\"$title\" ipid=$ipid intent=$iurl"
                        )
                        if (programId == ipid
                            || intentUriTarget == iurl
                            || (iurl != null && iurl.endsWith("/$programId"))
                        ) {
                            rowIds.add(rowId)
                        }
                    }
                    Log.d(TAG, "  channel=$chId total rows=$rows")
                } ?: Log.d(TAG, "  channel=$chId cursor=null")
            } catch (e: Exception) {
                Log.e(TAG, "deleteProgramByProgramId query failed for channel=$chId", e)
            }
        }

        // Row ids are gathered first and deleted only after every cursor is closed.
        if (rowIds.isEmpty()) {
            Log.d(TAG, "deleteProgramByProgramId: no row matches programId=$programId")
            return false
        }

        var deletedCount = 0
        for (rowId in rowIds) {
            // Each match is deleted by its own id under the global preview-program URI rather than
            // through the per-channel URI it was found under.
            val rowUri = ContentUris.withAppendedId(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                rowId
            )
            // A failed delete of one row is logged and does not stop the others.
            try {
                val rows = context.contentResolver.delete(rowUri, null, null)
                deletedCount += rows
                Log.d(TAG, "deleteProgramByProgramId: rowUri=$rowUri rowsDeleted=$rows")
            } catch (e: Exception) {
                Log.e(TAG, "deleteProgramByProgramId delete failed for rowUri=$rowUri", e)
            }
        }
        Log.d(
            TAG,
            "deleteProgramByProgramId: programId=$programId totalDeleted=$deletedCount (matches=${rowIds.size})"
        )
        // Success means at least one row went; with three matches and two deletions the result is
        // still true.
        return deletedCount > 0
    }

    /**
     * Returns a mutable ArrayList so deleteProgramByProgramId can append its fallback channel.
     */
    private fun listOurChannelIds(): ArrayList<Long> {
        val ids = ArrayList<Long>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val cursor = context.contentResolver.query(
                    TvContractCompat.Channels.CONTENT_URI,
                    arrayOf(
                        TvContractCompat.Channels._ID,
                        TvContractCompat.Channels.COLUMN_PACKAGE_NAME,
                        TvContractCompat.Channels.COLUMN_DISPLAY_NAME
                    ),
                    null, null, null
                )
                // Rows are filtered by package name here in code, not through a selection, so
                // every channel row is read and those of other packages are skipped.
                cursor?.use { c ->
                    val myPkg = context.packageName
                    while (c.moveToNext()) {
                        val pkg = c.getString(c.getColumnIndex(TvContractCompat.Channels.COLUMN_PACKAGE_NAME))
                        if (myPkg == pkg) {
                            val id = c.getLong(c.getColumnIndex(TvContractCompat.Channels._ID))
                            val name = c.getString(c.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME))
                            Log.d(TAG, "  our channel id=$id name=\"$name\"")
                            ids.add(id)
                        }
                    }
                }
            } catch (e: Exception) {
                // On an exception the ids collected so far are returned, which may be none.
                Log.e(TAG, "listOurChannelIds failed", e)
            }
        }
        return ids
    }

    companion object {
        private const val TAG = "ChannelManager"
    }
}
