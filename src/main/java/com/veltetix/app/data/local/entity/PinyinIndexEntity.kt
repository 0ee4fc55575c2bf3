/*
 * Represents one pinyin_index row holding a title with its initials and pinyin forms, which are
 * the columns PinyinIndexDao prefix-matches.
 */
package com.veltetix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pinyin_index")
data class PinyinIndexEntity(
    @PrimaryKey val id: String,
    val title: String,
    val initials: String,
    val pinyin: String,
    val sourceKey: String,
    val updatedAt: Long
)
