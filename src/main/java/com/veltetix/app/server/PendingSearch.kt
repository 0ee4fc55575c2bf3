/*
 * Holds a pending search keyword and topic in volatile shared fields.
 */
package com.veltetix.app.server

/** 待执行的搜索：关键词与专题。 */
object PendingSearch {
    @Volatile var keyword: String? = null
    @Volatile var topic: String? = null
    const val TOPIC_MARVEL = "marvel"
}
