/*
 * Represents one row of api_sources, keyed by key. isActive, sortOrder and createdAt feed the
 * DAO's ordering and active-source queries. createdAt defaults to the clock at construction.
 */
package com.veltetix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "api_sources")
data class ApiSourceEntity(
    @PrimaryKey val key: String,
    val name: String,
    val api: String,
    val type: Int = 0,
    val userAgent: String = "",
    val isActive: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * This getter-only property has no backing field, so Room stores no column for it. It is true
     * only for the row whose key equals MOCK_KEY.
     */
    val isMock: Boolean get() = key == MOCK_KEY

    companion object {
        const val MOCK_KEY = "mock_demo"
    }
}
