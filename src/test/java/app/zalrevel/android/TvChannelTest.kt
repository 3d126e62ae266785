/*
 * Checks the home-screen channel and the preview programs the app writes to the TV provider,
 * through the bridge's addProgram and deleteProgram, by querying the TvContract tables directly.
 * Starting the Host is enough to create the app's single channel, and programs added through the
 * bridge join it. insertProgram adds rows straight to the provider, including into another
 * package's channel, to test which rows a delete may match. The helpers read back channel rows and
 * single program columns, where null means the row is gone.
 */
package app.zalrevel.android

import android.content.ContentValues
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import app.zalrevel.android.Engine.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: the app's home-screen channel and its preview programs, through the "Android" bridge. */
@RunWith(RobolectricTestRunner::class)
class TvChannelTest {
    /**
     * Built per test instance, since JUnit makes a new instance for each test; the channel exists
     * from this point on.
     */
    private val host = Host()
    private val resolver get() = host.activity.contentResolver
    private val pkg get() = host.activity.packageName

    @After
    fun tearDown() = host.close()

    /** (channel id, package) of every channel row. */
    private fun channels(): List<Pair<Long, String>> =
        resolver.query(TvContract.Channels.CONTENT_URI, arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_PACKAGE_NAME), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList()
        }

    /** Column [column] of the preview program at [uri], or null when the row is gone. */
    private fun program(uri: Uri, column: String): String? =
        resolver.query(uri, arrayOf(column), null, null, null)!!.use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Writes a preview program straight to the provider, bypassing the bridge; the package column
     * is set only when one is given, so rows can be placed under another package.
     */
    private fun insertProgram(channelId: Long, internalId: String?, intentUri: String, packageName: String? = null): Uri =
        resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, ContentValues().apply {
            put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
            put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_MOVIE)
            put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalId)
            put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri)
            packageName?.let { put(TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME, it) }
        })!!

    @Test
    fun addProgramAnswersTheNewProgramsUriAndTheRowIsInTheProvider() {
        // addProgram answers the new row's content URI as a string.
        val uri = Uri.parse(host.bridge.addProgram("Movie", "A film", "https://img.example/p.png", "42"))

        // The URI is the preview-programs URI followed by the row id.
        assertEquals(TvContract.PreviewPrograms.CONTENT_URI, Uri.parse(uri.toString().substringBeforeLast('/')))
        assertEquals("Movie", program(uri, TvContract.PreviewPrograms.COLUMN_TITLE))
        assertEquals("A film", program(uri, TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION))
        assertEquals("https://img.example/p.png", program(uri, TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI))
        assertEquals("42", program(uri, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID))
        // The intent URI is built from the id: 42 becomes content/my_movie/42 under the app's
        // scheme.
        assertEquals("myapp://content/my_movie/42", program(uri, TvContract.PreviewPrograms.COLUMN_INTENT_URI))
        assertEquals(channels().single().first.toString(), program(uri, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))
    }

    @Test
    fun deleteProgramByIdOrContentUriAndFalseForEmptyOrUnknown() {
        // Two programs, so deleting one can be seen to leave the other in place.
        val byId = Uri.parse(host.bridge.addProgram("One", "", "https://img.example/1.png", "1"))
        val byUri = Uri.parse(host.bridge.addProgram("Two", "", "https://img.example/2.png", "2"))

        // Deletes by the id that was given to addProgram.
        assertTrue(host.bridge.deleteProgram("1"))
        assertEquals(null, program(byId, TvContract.PreviewPrograms.COLUMN_TITLE))
        assertEquals("Two", program(byUri, TvContract.PreviewPrograms.COLUMN_TITLE))
        // Deletes by the full content URI that addProgram answered.
        assertTrue(host.bridge.deleteProgram(byUri.toString()))
        assertEquals(null, program(byUri, TvContract.PreviewPrograms.COLUMN_TITLE))

        // Empty input, an id that is already deleted and a URI that was removed all answer false.
        assertFalse(host.bridge.deleteProgram(""))
        assertFalse(host.bridge.deleteProgram("1"))
        assertFalse(host.bridge.deleteProgram(byUri.toString()))
    }

    @Test
    fun theChannelIsCreatedOnceAndItsIdRemembered() {
        // Exactly one channel exists before any program is added, and it is owned by the app's
        // package.
        val channel = channels().single()
        assertEquals(pkg, channel.second)
        // Named and linked as Device asks; the link opens the app.
        resolver.query(TvContract.buildChannelUri(channel.first), arrayOf(TvContract.Channels.COLUMN_DISPLAY_NAME, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(host.activity.getString(R.string.app_name) to "myapp://channel/home", it.getString(0) to it.getString(1))
        }
        // The channel's app link resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, host.activity.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://channel/home")), 0)?.activityInfo?.name)

        // Constructing another Device adds no channel, and both programs below land in the
        // existing one.
        Device(host.activity)
        val first = Uri.parse(host.bridge.addProgram("One", "", "https://img.example/1.png", "1"))
        val second = Uri.parse(host.bridge.addProgram("Two", "", "https://img.example/2.png", "2"))

        assertEquals(listOf(channel), channels())
        assertEquals(channel.first.toString(), program(first, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))
        assertEquals(channel.first.toString(), program(second, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))
    }

    @Test
    fun deleteMatchesInternalIdExactIntentUriOrTrailingIdInOwnChannelsOnly() {
        val ours = channels().single().first
        // A preview channel under another package, used to show that deletes stay within the app's
        // own channels.
        val other = resolver.insert(TvContract.Channels.CONTENT_URI, ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_PACKAGE_NAME, "com.example.other")
        })!!.lastPathSegment!!.toLong()
        // byInternal matches "7" by internal id, byExact matches "8" by the built intent URI, and
        // byTrailing matches "9" by the last path segment of an arbitrary URI.
        val byInternal = insertProgram(ours, "7", "myapp://content/elsewhere/x")
        val byExact = insertProgram(ours, null, "myapp://content/my_movie/8")
        val byTrailing = insertProgram(ours, "t", "https://example.com/show/9")
        // Neither an internal id of 70 nor a URI ending in 170 matches "7", because ids must match
        // whole.
        val notSuffix = insertProgram(ours, "70", "myapp://content/my_movie/170")
        // In the other channel, a row that matches both 7 and 8; it has to survive both of those
        // deletes.
        val othersSame = insertProgram(other, "7", "myapp://content/my_movie/8", "com.example.other")
        val othersOnly = insertProgram(other, "5", "myapp://content/my_movie/5", "com.example.other")
        fun gone(uri: Uri) = program(uri, TvContract.PreviewPrograms.COLUMN_INTENT_URI) == null

        assertTrue(host.bridge.deleteProgram("7"))
        assertTrue(gone(byInternal))
        assertFalse(gone(notSuffix))
        assertTrue(host.bridge.deleteProgram("8"))
        assertTrue(gone(byExact))
        assertTrue(host.bridge.deleteProgram("9"))
        assertTrue(gone(byTrailing))

        // 5 exists only in the other package's channel, so the delete finds nothing and answers
        // false.
        assertFalse(host.bridge.deleteProgram("5"))
        assertFalse(gone(othersSame))
        assertFalse(gone(othersOnly))
    }
}
