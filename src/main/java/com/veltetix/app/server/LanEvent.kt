package com.veltetix.app.server

/**
 * 局域网配置服务事件。
 *
 * 应用层收集后执行对应动作。
 */
sealed class LanEvent {
    /**
     * 推送苹果CMS影视源
     */
    data class SourcePushed(val name: String, val api: String) : LanEvent()

    /**
     * 多源配置推送结果
     */
    data class ConfigPushed(val count: Int) : LanEvent()

    /**
     * 远程搜索关键词
     */
    data class SearchRequested(val keyword: String) : LanEvent()

    /**
     * 远程播放直链
     */
    data class PlayRequested(val url: String) : LanEvent()
}
