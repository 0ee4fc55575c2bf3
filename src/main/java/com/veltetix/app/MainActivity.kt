/*
 * Hosts the whole Compose UI under the app theme and navigation host, and keeps the window awake
 * and free of system bars. The same applyImmersiveMode routine runs at creation, on every resume
 * and whenever the window regains focus, so bars revealed by an edge swipe or by another window
 * are hidden again.
 */
package com.veltetix.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.veltetix.app.ui.navigation.AppNavHost
import com.veltetix.app.ui.theme.VelteTixTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 沉浸式全屏 + 屏幕常亮：
        // - 没有触摸事件时也不会关屏
        // - 隐藏系统状态栏/导航栏，视频真正占据整块屏幕
        applyImmersiveMode()

        setContent {
            VelteTixTheme {
                AppNavHost()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 回到前台时重新应用全屏 + 不息屏。
        applyImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus reapplies the settings; losing focus leaves the flags as they are.
        if (hasFocus) applyImmersiveMode()
    }

    private fun applyImmersiveMode() {
        // 1) 屏幕常亮：窗口加 FLAG_KEEP_SCREEN_ON，同时让 decorView 保持常亮。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true

        // 2) 沉浸式全屏：让内容可以延伸到刘海/挖孔/虚拟导航栏之下，再把状态栏和导航栏都隐藏。
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE：用户从边缘划一下时短暂显示。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
