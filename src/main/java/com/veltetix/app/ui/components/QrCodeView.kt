/*
 * Composable that draws a QR code for content inside a white, rounded, padded box, sized in dp by
 * size.
 */
package com.veltetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
fun QrCodeView(
    content: String,
    size: Int = 260,
    modifier: Modifier = Modifier
) {
    // Renders at three times the dp value in pixels, so 260 gives a 780px bitmap, and regenerates
    // only when content or size changes.
    val bitmap = remember(content, size) { QrCodeUtils.generate(content, size * 3) }

    // The white background and 12dp padding leave a light border around the code.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // If generation failed and returned null, only the empty white box is shown.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "局域网配源二维码",
                modifier = Modifier
                    .size(size.dp)
                    .clip(RoundedCornerShape(6.dp))
            )
        }
    }
}
