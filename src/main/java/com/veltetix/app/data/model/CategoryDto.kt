package com.veltetix.app.data.model

import com.google.gson.annotations.SerializedName

/** CMS 分类 DTO；ID 可能是字符串或数字 */
data class CategoryDto(
    @SerializedName("type_id") val typeId: Any? = null,
    @SerializedName("type_pid") val parentId: Any? = null,
    @SerializedName("type_name") val typeName: String? = null,
)
