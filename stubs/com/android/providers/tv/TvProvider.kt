// Stand-in for the system TV provider (content authority android.media.tv, the system's
// com.android.providers.tv), which this host does not have. It keeps the channel and
// preview-program tables of android.media.tv.TvContract in SQLite and answers insert, query,
// update and delete by the URIs TvContract builds. It is registered by the start and by tests
// (e.g. Robolectric.buildContentProvider(TvProvider::class.java).create(TvContract.AUTHORITY)),
// never by the app's manifest.
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

/**
 * The channels and preview programs of the TV provider:
 * - content://android.media.tv/channel and .../channel/ID;
 * - content://android.media.tv/preview_program, .../preview_program?channel=ID (one channel's)
 *   and .../preview_program/ID.
 * Inserts go to the list URIs and answer the new row's URI; a row's package_name is the caller's
 * package unless the values name one (so a test can seed another package's rows). A preview
 * program must belong to an existing channel (else the insert answers null), and deleting a
 * channel deletes its programs. Unknown columns are refused with IllegalArgumentException, as the
 * system provider does. Selections and values always reach SQLite as parameters.
 */
class TvProvider : ContentProvider() {

    private lateinit var database: Database

    override fun onCreate(): Boolean {
        database = Database(context!!)
        return true
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        CHANNELS -> TvContract.Channels.CONTENT_TYPE
        CHANNEL_ID -> TvContract.Channels.CONTENT_ITEM_TYPE
        PREVIEW_PROGRAMS -> TvContract.PreviewPrograms.CONTENT_TYPE
        PREVIEW_PROGRAM_ID -> TvContract.PreviewPrograms.CONTENT_ITEM_TYPE
        else -> null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val target = Target.of(uri)
        val builder = SQLiteQueryBuilder().apply {
            tables = target.table.tableName
            projectionMap = target.table.columns.keys.associateWith { it }
            isStrict = true
        }
        val (where, args) = target.where(selection, selectionArgs)
        val cursor = builder.query(
            database.readableDatabase, projection, where, args, null, null, sortOrder
        )
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (matcher.match(uri)) {
            CHANNELS -> Table.CHANNELS
            PREVIEW_PROGRAMS -> Table.PREVIEW_PROGRAMS
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        val row = ContentValues(values ?: ContentValues())
        table.check(row)
        if (!row.containsKey(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME)) {
            row.put(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME, callerPackage())
        }
        val id = database.writableDatabase.insert(table.tableName, null, row)
        if (id < 0) return null
        val rowUri = ContentUris.withAppendedId(table.contentUri, id)
        context!!.contentResolver.notifyChange(rowUri, null)
        return rowUri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        val target = Target.of(uri)
        val row = values ?: return 0
        target.table.check(row)
        val (where, args) = target.where(selection, selectionArgs)
        val count = database.writableDatabase.update(target.table.tableName, row, where, args)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = Target.of(uri)
        val (where, args) = target.where(selection, selectionArgs)
        val count = database.writableDatabase.delete(target.table.tableName, where, args)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /** Closes the database; Robolectric's ContentProviderController.shutdown() calls it after a test. */
    override fun shutdown() {
        database.close()
    }

    /** The package a row belongs to: the calling app's, or this provider's own app when unknown. */
    private fun callerPackage(): String =
        runCatching { callingPackage }.getOrNull() ?: context!!.packageName

    /** A table with its columns (name to SQLite type) and the list URI its rows hang under. */
    private enum class Table(
        val tableName: String,
        val contentUri: Uri,
        val columns: Map<String, String>,
    ) {
        CHANNELS(
            TABLE_CHANNELS,
            TvContract.Channels.CONTENT_URI,
            linkedMapOf(
                BaseColumns._ID to "INTEGER PRIMARY KEY AUTOINCREMENT",
                TvContract.Channels.COLUMN_PACKAGE_NAME to "TEXT NOT NULL",
                TvContract.Channels.COLUMN_INPUT_ID to "TEXT",
                TvContract.Channels.COLUMN_TYPE to "TEXT",
                TvContract.Channels.COLUMN_SERVICE_TYPE to "TEXT",
                TvContract.Channels.COLUMN_DISPLAY_NUMBER to "TEXT",
                TvContract.Channels.COLUMN_DISPLAY_NAME to "TEXT",
                TvContract.Channels.COLUMN_DESCRIPTION to "TEXT",
                TvContract.Channels.COLUMN_VIDEO_FORMAT to "TEXT",
                TvContract.Channels.COLUMN_BROWSABLE to "INTEGER",
                TvContract.Channels.COLUMN_SEARCHABLE to "INTEGER",
                TvContract.Channels.COLUMN_LOCKED to "INTEGER",
                TvContract.Channels.COLUMN_APP_LINK_ICON_URI to "TEXT",
                TvContract.Channels.COLUMN_APP_LINK_POSTER_ART_URI to "TEXT",
                TvContract.Channels.COLUMN_APP_LINK_TEXT to "TEXT",
                TvContract.Channels.COLUMN_APP_LINK_COLOR to "INTEGER",
                TvContract.Channels.COLUMN_APP_LINK_INTENT_URI to "TEXT",
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID to "TEXT",
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA to "BLOB",
                TvContract.Channels.COLUMN_VERSION_NUMBER to "INTEGER",
                TvContract.Channels.COLUMN_TRANSIENT to "INTEGER",
            ),
        ),
        PREVIEW_PROGRAMS(
            TABLE_PREVIEW_PROGRAMS,
            TvContract.PreviewPrograms.CONTENT_URI,
            linkedMapOf(
                BaseColumns._ID to "INTEGER PRIMARY KEY AUTOINCREMENT",
                TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME to "TEXT NOT NULL",
                TvContract.PreviewPrograms.COLUMN_CHANNEL_ID to
                    "INTEGER NOT NULL REFERENCES $TABLE_CHANNELS(${BaseColumns._ID}) ON DELETE CASCADE",
                TvContract.PreviewPrograms.COLUMN_TYPE to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_WEIGHT to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_TITLE to "TEXT",
                TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE to "TEXT",
                TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION to "TEXT",
                TvContract.PreviewPrograms.COLUMN_LONG_DESCRIPTION to "TEXT",
                TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI to "TEXT",
                TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI to "TEXT",
                TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_LOGO_URI to "TEXT",
                TvContract.PreviewPrograms.COLUMN_INTENT_URI to "TEXT",
                TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI to "TEXT",
                TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_LIVE to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_CONTENT_ID to "TEXT",
                TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID to "TEXT",
                TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_DATA to "BLOB",
                TvContract.PreviewPrograms.COLUMN_BROWSABLE to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_SEARCHABLE to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_TRANSIENT to "INTEGER",
                TvContract.PreviewPrograms.COLUMN_VERSION_NUMBER to "INTEGER",
            ),
        );

        /** Refuses the row id and any column the table does not have. */
        fun check(values: ContentValues) {
            for (key in values.keySet()) {
                require(key != BaseColumns._ID && key in columns) { "Illegal column $key for $name" }
            }
        }

        fun createSql(): String =
            "CREATE TABLE $tableName (" +
                columns.entries.joinToString(", ") { (column, type) -> "$column $type" } + ")"
    }

    /** What a URI names: a table, and a row of it or (for preview programs) one channel's rows. */
    private class Target(val table: Table, val column: String? = null, val value: String? = null) {

        /** The caller's selection narrowed to the URI's row or channel; values stay parameters. */
        fun where(selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
            if (column == null || value == null) return selection to selectionArgs?.let { arrayOf(*it) }
            val own = "$column = ?"
            val where = if (selection.isNullOrBlank()) own else "($own) AND ($selection)"
            return where to arrayOf(value, *selectionArgs.orEmpty())
        }

        companion object {
            fun of(uri: Uri): Target = when (matcher.match(uri)) {
                CHANNELS -> Target(Table.CHANNELS)
                CHANNEL_ID -> Target(Table.CHANNELS, BaseColumns._ID, ContentUris.parseId(uri).toString())
                PREVIEW_PROGRAMS -> {
                    val channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL)
                    if (channel == null) {
                        Target(Table.PREVIEW_PROGRAMS)
                    } else {
                        Target(Table.PREVIEW_PROGRAMS, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel)
                    }
                }
                PREVIEW_PROGRAM_ID ->
                    Target(Table.PREVIEW_PROGRAMS, BaseColumns._ID, ContentUris.parseId(uri).toString())
                else -> throw IllegalArgumentException("Unknown URI $uri")
            }
        }
    }

    private class Database(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onConfigure(db: SQLiteDatabase) {
            db.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            Table.entries.forEach { db.execSQL(it.createSql()) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private companion object {
        const val DATABASE_NAME = "tv.db"
        const val DATABASE_VERSION = 1
        const val TABLE_CHANNELS = "channels"
        const val TABLE_PREVIEW_PROGRAMS = "preview_programs"

        const val CHANNELS = 1
        const val CHANNEL_ID = 2
        const val PREVIEW_PROGRAMS = 3
        const val PREVIEW_PROGRAM_ID = 4

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val channels = TvContract.Channels.CONTENT_URI.lastPathSegment
            val programs = TvContract.PreviewPrograms.CONTENT_URI.lastPathSegment
            addURI(TvContract.AUTHORITY, channels, CHANNELS)
            addURI(TvContract.AUTHORITY, "$channels/#", CHANNEL_ID)
            addURI(TvContract.AUTHORITY, programs, PREVIEW_PROGRAMS)
            addURI(TvContract.AUTHORITY, "$programs/#", PREVIEW_PROGRAM_ID)
        }
    }
}
