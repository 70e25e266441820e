/*
 * Room database for the memories table, built once per process and reached via
 * getInstance(context).memoryDao(). MIGRATION_1_2 adds the version-2 vector BLOB column to
 * existing version-1 files so they open without losing rows.
 */
package jalraren.jalraren.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [MemoryEntry::class], version = 2, exportSchema = false)
abstract class JalrarenDatabase : RoomDatabase() {

    abstract fun memoryDao(): MemoryDao

    companion object {
        @Volatile private var INSTANCE: JalrarenDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE memories ADD COLUMN vector BLOB")
            }
        }

        fun getInstance(context: Context): JalrarenDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    JalrarenDatabase::class.java,
                    "jalraren_memory.db"
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
