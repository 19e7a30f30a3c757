package app.download

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database behind DefaultDatabaseProvider. ExoPlayer creates and versions its own tables in
 * it, so this helper has none of its own.
 */
class DownloadDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "better_player_downloads.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
