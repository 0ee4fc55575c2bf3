/*
 * Creates the app's shared data objects on first access and seeds preset sources when the process
 * starts. The database is built before either repository needs it, and the media repository takes
 * the source repository, so reading mediaRepository first creates all three. Seeding runs off the
 * main thread, and any failure is swallowed.
 */
package com.veltetix.app

import android.app.Application
import com.veltetix.app.data.local.AppDatabase
import com.veltetix.app.data.local.AppSettingsStore
import com.veltetix.app.data.repository.MediaRepository
import com.veltetix.app.data.repository.SourceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VelteTixApplication : Application() {

    val database: AppDatabase by lazy { AppDatabase.get(this) }
    val sourceRepository: SourceRepository by lazy { SourceRepository(database, AppSettingsStore(this)) }
    val mediaRepository: MediaRepository by lazy { MediaRepository(database, sourceRepository) }

    /** Application-wide work that outlives any screen. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // 首次启动写入预设源并启用默认源
        appScope.launch { runCatching { sourceRepository.ensureSeedData() } }
    }
}
