/*
 * Gives the app one shared, non-suspending channel for LanEvent values that any number of
 * collectors can observe.
 */
package com.veltetix.app.server

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 局域网事件总线。
 */
object LanEventBus {
    /**
     * There is no replay, so events emitted while nobody collects are lost.
     */
    private val _events = MutableSharedFlow<LanEvent>(extraBufferCapacity = 16)

    /** 局域网事件流 */
    val events: SharedFlow<LanEvent> = _events.asSharedFlow()

    /** 发送事件（线程安全，非阻塞） */
    fun emit(event: LanEvent) {
        // The result of tryEmit is ignored. If a slow collector leaves 16 events unconsumed,
        // further events are dropped silently.
        _events.tryEmit(event)
    }
}
