/*
 * Defines the Room database over five tables: watch history, favorites, pinyin index, API sources
 * and line speeds. It hands out one shared instance per process. Callers obtain it through get and
 * then take a DAO accessor; each DAO reads and writes only its own table.
 */
package com.veltetix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.veltetix.app.data.local.dao.ApiSourceDao
import com.veltetix.app.data.local.dao.FavoriteDao
import com.veltetix.app.data.local.dao.LineSpeedDao
import com.veltetix.app.data.local.dao.PinyinIndexDao
import com.veltetix.app.data.local.dao.WatchHistoryDao
import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.local.entity.FavoriteEntity
import com.veltetix.app.data.local.entity.LineSpeedEntity
import com.veltetix.app.data.local.entity.PinyinIndexEntity
import com.veltetix.app.data.local.entity.WatchHistoryEntity

/**
 * There is no migration here and exportSchema is false, so raising version falls back to a
 * destructive migration. Every table is dropped and recreated, and all stored rows are lost.
 */
@Database(
    entities = [
        WatchHistoryEntity::class,
        FavoriteEntity::class,
        PinyinIndexEntity::class,
        ApiSourceEntity::class,
        LineSpeedEntity::class
    ],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun watchHistoryDao(): WatchHistoryDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun pinyinIndexDao(): PinyinIndexDao
    abstract fun apiSourceDao(): ApiSourceDao
    abstract fun lineSpeedDao(): LineSpeedDao

    companion object {
        private const val DB_NAME = "veltetix.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * This uses double-checked locking. The outer read skips the lock once the database
         * exists, and the inner check stops two threads racing on the first call from building two
         * databases. applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
