/*
 * Serves media lists, categories, details and searches from the source that SourceRepository
 * reports as active, and stores watch history, line-speed results and favorites through the DAOs
 * of AppDatabase. Each fetch runs on Dispatchers.IO inside runCatching, so a missing source or a
 * request or mapping error comes back as a failed Result instead of a thrown exception. Mock
 * sources are answered from MockSourceData with no request. Other sources get a URL from
 * CmsUrlBuilder and an API from CmsApiFactory, chosen by source key and user agent. The storage
 * methods are plain suspend calls, except saveHistoryInBackground, which runs on a scope the
 * repository owns.
 */
package com.veltetix.app.data.repository

import com.veltetix.app.data.api.CmsApiFactory
import com.veltetix.app.data.api.CmsUrlBuilder
import com.veltetix.app.data.api.SpeedTester
import com.veltetix.app.data.local.AppDatabase
import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.local.entity.FavoriteEntity
import com.veltetix.app.data.local.entity.LineSpeedEntity
import com.veltetix.app.data.local.entity.WatchHistoryEntity
import com.veltetix.app.data.model.CategoryDto
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.parser.toMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaRepository(
    private val database: AppDatabase,
    private val sourceRepository: SourceRepository,
    private val apiFactory: CmsApiFactory = CmsApiFactory()
) {
    /**
     * SupervisorJob keeps one failed child job from cancelling the scope, so later background
     * saves still run. Nothing here cancels this scope, so its jobs can outlive the screen that
     * started them.
     */
    private val persistScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun fetchList(
        typeId: Int = 0,
        page: Int = 1
    ): Result<List<MediaItem>> = withContext(Dispatchers.IO) {
        // The error raised by the elvis below when no source is active is caught here and returned
        // as Result.failure carrying that message.
        runCatching {
            val source = sourceRepository.getActiveSource()
                ?: error("尚未配置影视源，请先在设置中添加")
            // The mock branch ignores page, so every page gives the same items; page reaches only
            // the remote URL.
            if (source.isMock) {
                MockSourceData.query(typeId)
            } else {
                val url = CmsUrlBuilder.detailUrl(source.api, typeId, page)
                val api = apiFactory.forSource(source.key, source.userAgent)
                api.request(url).list.map { it.toMediaItem() }
            }
        }
    }

    suspend fun fetchCategories(): Result<List<CategoryDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val source = sourceRepository.getActiveSource()
                ?: error("尚未配置影视源，请先在设置中添加")
            if (source.isMock) {
                MockSourceData.categories
            } else {
                // Categories are read from the classList of the list endpoint, requested for type
                // 0 and page 1.
                val url = CmsUrlBuilder.listUrl(source.api, 0, 1)
                val api = apiFactory.forSource(source.key, source.userAgent)
                api.request(url).classList
            }
        }
    }

    suspend fun fetchDetail(
        ids: String? = null,
        keyword: String? = null,
        typeId: Int = 0,
        page: Int = 1
    ): Result<List<MediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val source = sourceRepository.getActiveSource()
                ?: error("尚未配置影视源，请先在设置中添加")
            if (source.isMock) {
                // ids is treated as a comma-separated string. For example, ids = "3,7" keeps only
                // the items whose id is "3" or "7", and null keeps every item the query returned.
                MockSourceData.query(typeId, keyword).filter {
                    ids == null || ids.split(',').contains(it.id)
                }
            } else {
                val url = CmsUrlBuilder.detailUrl(source.api, typeId, page, ids, keyword)
                val api = apiFactory.forSource(source.key, source.userAgent)
                api.request(url).list.map { it.toMediaItem() }
            }
        }
    }

    /**
     * Takes the source as a parameter instead of reading the active one, so callers can query any
     * configured source. It always asks for type 0 and page 1.
     */
    suspend fun searchSource(source: ApiSourceEntity, keyword: String): Result<List<MediaItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (source.isMock) {
                    MockSourceData.query(keyword = keyword)
                } else {
                    val url = CmsUrlBuilder.detailUrl(source.api, 0, 1, null, keyword)
                    val api = apiFactory.forSource(source.key, source.userAgent)
                    api.request(url).list.map { it.toMediaItem() }
                }
            }
        }

    /**
     * These are getters rather than stored fields, so each access asks the database for the DAO
     * again.
     */
    private val historyDao get() = database.watchHistoryDao()
    private val favoriteDao get() = database.favoriteDao()

    // ── History ─────────────────────────────────────────────
    fun observeHistory(): Flow<List<WatchHistoryEntity>> = historyDao.observeRecent()

    suspend fun findHistory(vodId: String): WatchHistoryEntity? =
        historyDao.findById(vodId)

    suspend fun saveHistory(
        item: MediaItem, sourceKey: String, lineName: String,
        episodeName: String, episodeIndex: Int, positionMs: Long, durationMs: Long
    ) {
        // updatedAt is set here to the current time, so callers never supply it.
        historyDao.upsert(
            WatchHistoryEntity(
                vodId = item.id, sourceKey = sourceKey, title = item.title,
                poster = item.poster, lineName = lineName, episodeName = episodeName,
                episodeIndex = episodeIndex, positionMs = positionMs,
                durationMs = durationMs,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    // 在后台作用域中保存观看进度，失败时忽略。
    fun saveHistoryInBackground(
        item: MediaItem,
        sourceKey: String,
        lineName: String,
        episodeName: String,
        episodeIndex: Int,
        positionMs: Long,
        durationMs: Long
    ) {
        persistScope.launch {
            // runCatching discards any exception, so a failed save leaves no trace. The caller
            // gets nothing back and returns as soon as the job is launched.
            runCatching {
                saveHistory(
                    item = item,
                    sourceKey = sourceKey,
                    lineName = lineName,
                    episodeName = episodeName,
                    episodeIndex = episodeIndex,
                    positionMs = positionMs,
                    durationMs = durationMs
                )
            }
        }
    }

    suspend fun deleteHistory(vodId: String) {
        historyDao.deleteById(vodId)
    }

    suspend fun clearHistory() {
        historyDao.clearAll()
    }

    // ── Line Speed ──────────────────────────────────────────
    suspend fun measureLineSpeed(url: String): Long =
        SpeedTester.measure(url)

    /**
     * Returns the saved fastest line for the title, or null when none has been stored.
     */
    suspend fun fastestLine(vodId: String): LineSpeedEntity? =
        database.lineSpeedDao().findByVodId(vodId)

    /**
     * The record is stamped with the time it was saved, next to the measured bytes per second.
     */
    suspend fun saveFastestLine(vodId: String, lineName: String, bytesPerSec: Long) {
        database.lineSpeedDao().upsert(
            LineSpeedEntity(vodId, lineName, bytesPerSec, System.currentTimeMillis())
        )
    }

    // ── Favorites ───────────────────────────────────────────
    fun observeFavorites(): Flow<List<FavoriteEntity>> = favoriteDao.observeAll()

    suspend fun isFavorite(vodId: String): Boolean = favoriteDao.isFavorite(vodId)

    /**
     * Returns the new state: true after adding and false after removing. When adding, the title,
     * poster and remarks from item are copied into the stored row.
     */
    suspend fun toggleFavorite(item: MediaItem, sourceKey: String): Boolean {
        return if (!favoriteDao.isFavorite(item.id)) {
            favoriteDao.upsert(
                FavoriteEntity(item.id, sourceKey, item.title, item.poster, item.remarks,
                    System.currentTimeMillis())
            )
            true
        } else {
            favoriteDao.deleteById(item.id)
            false
        }
    }

    suspend fun removeFavorite(vodId: String) {
        favoriteDao.deleteById(vodId)
    }
}
