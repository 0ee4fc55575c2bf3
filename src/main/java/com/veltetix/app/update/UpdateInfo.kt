package com.veltetix.app.update

/** 版本文件（version.json）描述的最新版本；apkUrl 可为绝对地址或相对版本文件的路径 */
data class UpdateInfo(
    val versionCode: Long = 0,
    val versionName: String = "",
    val notes: String = "",
    val apkUrl: String = "",
)
