/*
 * Builds an ExoPlayer from the given context that pauses when audio becomes noisy.
 */
package com.veltetix.app.player

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

class PlayerFactory(private val context: Context) {
    fun createPlayer(): ExoPlayer {
        return ExoPlayer.Builder(context).setHandleAudioBecomingNoisy(true).build()
    }
}
