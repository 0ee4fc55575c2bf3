package com.veltetix.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Idles Robolectric's paused main looper (view models run on it, repositories answer from IO threads) until
 * [until] accepts what [get] returns, and returns that value; fails after [timeoutMs].
 */
fun <T> awaitMain(what: String, get: () -> T, timeoutMs: Long = 10_000, until: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val value = get()
        if (until(value)) return value
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what, last value: $value" }
        Thread.sleep(10)
    }
}
