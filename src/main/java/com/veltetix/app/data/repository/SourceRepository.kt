/*
 * Manages the stored API sources and which one is active, using ApiSourceDao and AppSettingsStore.
 * Active changes run clearActive and then activate inside one Room transaction, and setActive and
 * restoreMockSource then write the key to the settings store. ensureSeedData prunes obsolete rows,
 * adds missing presets and picks an active source; it returns early once the seeded flag is set
 * and rows exist. addSource and importConfig upsert by stableKey, keeping an existing row's active
 * flag and sortOrder.
 */
package com.veltetix.app.data.repository

import androidx.room.withTransaction
import com.veltetix.app.data.local.AppDatabase
import com.veltetix.app.data.local.AppSettingsStore
import com.veltetix.app.data.local.dao.ApiSourceDao
import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.model.VideoSource
import com.veltetix.app.data.parser.SourceConfigParser
import kotlinx.coroutines.flow.Flow

fun ApiSourceEntity.toVideoSource() = VideoSource(
    key = key,
    name = name,
    api = api,
    type = type,
    isActive = isActive,
    userAgent = userAgent
)

/**
 * The defaults give an inactive row with sortOrder 0; importConfig passes both values explicitly.
 */
fun VideoSource.toEntity(isActive: Boolean = false, sortOrder: Int = 0) = ApiSourceEntity(
    key = key,
    name = name,
    api = api,
    type = type,
    userAgent = userAgent,
    isActive = isActive,
    sortOrder = sortOrder
)

class SourceRepository(
    private val database: AppDatabase,
    private val settingsStore: AppSettingsStore
) {
    // This is a getter, so each access fetches the DAO from the database again.
    private val sourceDao: ApiSourceDao get() = database.apiSourceDao()

    fun observeSources(): Flow<List<ApiSourceEntity>> = sourceDao.observeAll()

    fun observeActiveSource(): Flow<ApiSourceEntity?> = sourceDao.observeActive()

    suspend fun getActiveSource(): ApiSourceEntity? = sourceDao.getActive()

    suspend fun getAllSources(): List<ApiSourceEntity> = sourceDao.getAll()

    /**
     * 首次运行或无数据时写入内置预设接口。
     */
    suspend fun ensureSeedData() {
        // Both conditions must hold to skip. If the table was emptied after seeding, the presets
        // are written again.
        if (settingsStore.isPresetSeeded() && sourceDao.count() > 0) return

        database.withTransaction {
            // 清理 api 中含过时关键字的旧接口
            sourceDao.getAll()
                .filter { entity ->
                    PresetSources.obsoleteApiKeywords.any { keyword ->
                        entity.api.contains(keyword)
                    }
                }
                .forEach { sourceDao.deleteByKey(it.key) }

            // This reads again after the deletions, so a deleted row's URL does not block
            // re-adding its preset. The comparison is case-insensitive.
            val existingApis = sourceDao.getAll()
                .map { it.api.trimEnd(*charArrayOf()).lowercase() }
                .toSet()

            val entities = PresetSources.list
                .mapIndexedNotNull { index, preset ->
                    val normalized = preset.api.trimEnd(*charArrayOf()).lowercase()
                    // Presets already stored by URL are skipped, so existing rows, names included,
                    // are not overwritten.
                    if (normalized in existingApis) return@mapIndexedNotNull null
                    // sortOrder is the preset's index in the full list, so skipped presets leave
                    // gaps.
                    ApiSourceEntity(
                        key = SourceConfigParser.stableKey(preset.api),
                        name = preset.name,
                        api = preset.api,
                        type = SourceConfigParser.detectType(preset.api),
                        isActive = false,
                        sortOrder = index
                    )
                }

            if (entities.isNotEmpty()) {
                sourceDao.upsertAll(entities)
            }

            // 优先启用默认 key 对应的源；当前 active 命中搜索失效关键字且默认源不存在时保留原 active，
            // 否则退回排序最小的源。
            val currentActive = sourceDao.getActive()
            val currentActiveBroken = currentActive?.api?.let { api ->
                PresetSources.brokenSearchApiKeywords.any { api.contains(it) }
            } ?: false
            // When nothing is broken and the default row is missing, the lowest sortOrder wins,
            // which is the demo row if it is stored.
            val target = when {
                currentActiveBroken -> sourceDao.findByKey(SourceConfigParser.stableKey(PresetSources.DEFAULT_API))
                    ?: currentActive
                else -> sourceDao.findByKey(SourceConfigParser.stableKey(PresetSources.DEFAULT_API))
                    ?: sourceDao.getAll().minByOrNull { it.sortOrder }
            }
            // target is null only when the table is empty, because the broken branch always has a
            // current row to fall back to.
            if (target != null) {
                sourceDao.clearActive()
                sourceDao.activate(target.key)
            }
        }

        // This is set after the transaction commits. If the transaction throws, the flag stays
        // unset and the next call runs the seeding again.
        settingsStore.setPresetSeeded()
        sourceDao.getActive()?.let { settingsStore.setCurrentSourceKey(it.key) }
    }

    /**
     * 恢复内置示例源并设为当前源。
     */
    suspend fun restoreMockSource() {
        database.withTransaction {
            // The demo row is inserted inactive and then activated through the same clearActive
            // and activate pair that setActive uses.
            sourceDao.upsert(MockSourceData.entity.copy(isActive = false))
            sourceDao.clearActive()
            sourceDao.activate(ApiSourceEntity.MOCK_KEY)
        }
        settingsStore.setCurrentSourceKey(ApiSourceEntity.MOCK_KEY)
    }

    suspend fun setActive(key: String) {
        database.withTransaction {
            sourceDao.clearActive()
            sourceDao.activate(key)
        }
        settingsStore.setCurrentSourceKey(key)
    }

    suspend fun addSource(
        name: String,
        api: String,
        userAgent: String = ""
    ): Result<ApiSourceEntity> = runCatching {
        // 校验失败抛出的 IllegalArgumentException 由 runCatching 转为 Result.failure
        val trimmedApi = api.trim()
        require(
            trimmedApi.startsWith("http://") || trimmedApi.startsWith("https://")
        ) { "接口地址必须以 http:// 或 https:// 开头" }

        // The key comes from the trimmed URL, so adding the same URL again updates the same row.
        val key = SourceConfigParser.stableKey(trimmedApi)
        val existing = sourceDao.findByKey(key)
        // A new source becomes active only when no source is active. Its sortOrder is seconds
        // since the epoch, which places it after presets, whose sortOrder is a small list index.
        val entity = ApiSourceEntity(
            key = key,
            name = name.trim().ifBlank { SourceDisplayName.of(trimmedApi) },
            api = trimmedApi,
            type = SourceConfigParser.detectType(trimmedApi),
            userAgent = userAgent.trim(),
            isActive = existing?.isActive ?: (sourceDao.getActive() == null),
            sortOrder = existing?.sortOrder ?: (System.currentTimeMillis() / 1000).toInt(),
            createdAt = existing?.createdAt ?: System.currentTimeMillis()
        )
        // Returns the entity as built here, not a fresh read from the DAO.
        sourceDao.upsert(entity)
        entity
    }

    suspend fun importConfig(json: String): ImportResult {
        val parsed = SourceConfigParser.parse(json)
        // With nothing to import, the database is untouched and only the parser's skipped count is
        // reported.
        if (parsed.sources.isEmpty()) {
            return ImportResult(emptyList(), parsed.skipped)
        }

        val existingByKey = sourceDao.getAll().associateBy { it.key }
        // Only the first parsed source can become active, and only when no stored row is active.
        // Example: an empty table and three specs give index 0 active, with sortOrders 0, 1 and 2.
        val hasActive = existingByKey.values.any { it.isActive }

        val entities = parsed.sources.mapIndexed { index, spec ->
            val existing = existingByKey[spec.key]
            spec.toEntity(
                isActive = existing?.isActive ?: (!hasActive && index == 0),
                sortOrder = existing?.sortOrder ?: index
            )
        }

        database.withTransaction {
            sourceDao.upsertAll(entities)
        }
        // imported lists every upserted entity, including updates to rows that already existed.
        return ImportResult(entities, parsed.skipped)
    }

    suspend fun deleteSource(key: String) {
        // The demo row can never be deleted here.
        if (key == ApiSourceEntity.MOCK_KEY) return
        database.withTransaction {
            val wasActive = sourceDao.findByKey(key)?.isActive == true
            sourceDao.deleteByKey(key)
            if (wasActive) {
                // The fallback is whichever row getAll returns first, so the DAO's ordering
                // decides which source takes over.
                val fallback = sourceDao.getAll().firstOrNull()
                if (fallback != null) {
                    sourceDao.activate(fallback.key)
                }
            }
        }
    }

    // skipped is passed through from SourceConfigParser unchanged.
    data class ImportResult(
        val imported: List<ApiSourceEntity>,
        val skipped: Int
    )
}
