/*
 * Builds an ExoPlayer for network playback whose HTTP requests carry the API client's user agent.
 * Audio is declared as movie media with automatic focus handling. Playback pauses when audio
 * becomes noisy, and the network wake mode keeps the device and Wi-Fi awake while playing.
 */
package com.veltetix.app.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.veltetix.app.data.api.ApiClient

object TvPlayerEngine {
    fun create(context: Context): ExoPlayer {
        // Redirects between http and https are followed, and a connect or read that stalls fails
        // after 15 seconds.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(ApiClient.DEFAULT_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setDefaultRequestProperties(
                mapOf(
                    "User-Agent" to ApiClient.DEFAULT_UA,
                    "Accept" to "*/*",
                ),
            )
        // DefaultDataSource hands http and https URIs to httpFactory and serves file, asset and
        // content URIs itself.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(attributes, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
    }
}
