package com.veltetix.app.data.model

import com.google.gson.annotations.SerializedName

/** MacCMS 列表/详情响应；list 与 class 缺失时为空。 */
data class VodListResponse(
    @SerializedName("list") val list: List<VodDto> = emptyList(),
    @SerializedName("class") val classList: List<CategoryDto> = emptyList(),
)
