/*
 * A single GET endpoint whose full URL is supplied on each call, returning the parsed VOD list
 * response.
 */
package com.veltetix.app.data.api

import com.veltetix.app.data.model.VodListResponse
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * CMS 通用接口：完整请求地址通过 @Url 动态传入。
 */
interface CmsApi {

    @GET
    suspend fun request(
        @Url url: String
    ): VodListResponse
}
