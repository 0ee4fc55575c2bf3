package com.veltetix.app.data.model

import com.google.gson.annotations.SerializedName

/** CMS 影片 DTO；ID、分类 ID 与评分可能是字符串或数字 */
data class VodDto(
    @SerializedName("vod_id") val vodId: Any? = null,
    @SerializedName("vod_name") val vodName: String? = null,
    @SerializedName("vod_pic") val vodPic: String? = null,
    @SerializedName("vod_year") val vodYear: String? = null,
    @SerializedName("vod_area") val vodArea: String? = null,
    @SerializedName("vod_remarks") val vodRemarks: String? = null,
    @SerializedName("vod_score") val vodScore: Any? = null,
    @SerializedName("vod_content") val vodContent: String? = null,
    @SerializedName("vod_play_from") val vodPlayFrom: String? = null,
    @SerializedName("vod_play_url") val vodPlayUrl: String? = null,
    @SerializedName("type_id") val typeId: Any? = null,
    @SerializedName("type_name") val typeName: String? = null,
)
