/*
 * Suggests titles by prefix search over pinyin_index, matching either the full pinyin column or
 * the initials column.
 */
package com.veltetix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltetix.app.data.local.entity.PinyinIndexEntity

@Dao
interface PinyinIndexDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PinyinIndexEntity>)

    /**
     * The prefix is joined with '%' in SQL, so a % or _ inside it also acts as a wildcard. An
     * empty prefix matches every row and returns the first 8 titles alphabetically. SQLite LIKE
     * ignores ASCII case.
     */
    @Query("SELECT title FROM pinyin_index WHERE pinyin LIKE :prefix || '%' ORDER BY title ASC LIMIT :limit")
    suspend fun suggestByPinyin(prefix: String, limit: Int = 8): List<String>

    @Query("SELECT title FROM pinyin_index WHERE initials LIKE :prefix || '%' ORDER BY title ASC LIMIT :limit")
    suspend fun suggestByInitials(prefix: String, limit: Int = 8): List<String>

    @Query("SELECT COUNT(*) FROM pinyin_index")
    suspend fun count(): Int
}
