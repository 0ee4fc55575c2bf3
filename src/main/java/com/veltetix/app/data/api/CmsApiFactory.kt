/*
 * Hands out one CmsApi per source key from a concurrent map, so repeat calls reuse the same
 * Retrofit proxy and client. A later call with a different userAgent still gets the cached
 * instance, so invalidate or clear must run first for a new user agent to take effect.
 */
package com.veltetix.app.data.api

import java.util.concurrent.ConcurrentHashMap
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 工厂：以源 key 为维度缓存 baseUrl 无关的 CMS Retrofit。
 *
 * 首次创建时按传入的 UA 选择客户端：UA 为空走共享 client，否则新建一个带该 UA 的 client。
 */
class CmsApiFactory {

    private val cache = ConcurrentHashMap<String, CmsApi>()

    fun forSource(sourceKey: String, userAgent: String = ""): CmsApi {
        return cache.getOrPut(sourceKey) {
            val client = if (userAgent.isBlank()) ApiClient.okHttpClient
            else ApiClient.buildClient(userAgent)
            val retrofit = Retrofit.Builder()
                .baseUrl(DUMMY_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            retrofit.create(CmsApi::class.java)
        }
    }

    /**
     * Drops one entry, so the next forSource call for that key builds a new one.
     */
    fun invalidate(sourceKey: String) {
        cache.remove(sourceKey)
    }

    fun clear() {
        cache.clear()
    }

    companion object {
        /**
         * 占位 base：真实请求走 @Url 动态传入，因此只要生成的 base 合法即可。
         */
        private const val DUMMY_BASE_URL = "http://localhost/"
    }
}
