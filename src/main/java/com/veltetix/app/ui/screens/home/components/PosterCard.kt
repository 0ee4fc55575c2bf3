/*
 * Draws a 2:3 poster tile for a MediaItem inside the shared focusable TV card. PosterCard sets the
 * card's size, shape, click and focus handling, then hands the inside to PosterContent.
 * PosterContent stacks layers in one Box: a gradient placeholder with the title's first two
 * characters, the poster image when a URL is present, a bottom scrim with the title, and an
 * optional remarks badge at the top right.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.components.TvFocusableCard
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvBadgeBackground
import com.veltetix.app.ui.theme.TvPosterPlaceholderEnd
import com.veltetix.app.ui.theme.TvPosterPlaceholderStart
import com.veltetix.app.ui.theme.TvScrimSolid
import com.veltetix.app.ui.theme.TvScrimTransparent
import com.veltetix.app.ui.theme.TvTextPrimary

/**
 * The caller's modifier is applied first. Width then fills the space given and height follows from
 * aspectRatio(2f / 3f), so a 150dp-wide slot gives a 225dp-tall card.
 */
@Composable
fun PosterCard(
    item: MediaItem,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {},
    onClick: () -> Unit = {},
) {
    // onFocus runs only when the card gains focus. Losing focus calls nothing.
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().aspectRatio(2f / 3f),
        shape = RoundedCornerShape(TvDimens.PosterCorner),
        onFocusStateChanged = { focused -> if (focused) onFocus() },
    ) {
        PosterContent(item)
    }
}

@Composable
private fun PosterContent(item: MediaItem) {
    // Children of this Box draw in declaration order, so each later layer paints over the earlier
    // ones, and a loaded image covers the placeholder gradient and initials.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(TvPosterPlaceholderStart, TvPosterPlaceholderEnd))),
        )

        // Fallback text if no image loads
        Text(
            text = item.title.take(2),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            color = Color(0xFF2E333C),
            modifier = Modifier.align(Alignment.Center),
        )

        // isNotBlank treats empty and whitespace-only poster strings as absent, so no image
        // request is built for them.
        if (item.poster.isNotBlank()) {
            // The image fades in over 220 ms. ContentScale.Crop fills the whole 2:3 area and trims
            // the edges of images with other proportions.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.poster)
                    .crossfade(220)
                    .build(),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = item.title.take(2),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                color = Color(0xFF2E333C),
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // This 64dp strip fades from transparent to solid at the bottom edge, so the title drawn
        // over it stays readable on top of any poster.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(64.dp)
                .background(Brush.verticalGradient(listOf(TvScrimTransparent, TvScrimSolid))),
        )

        // The title is limited to one line and ends in an ellipsis when too long. Its padding of
        // 10dp at the sides and 8dp below keeps it inside the scrim.
        Text(
            text = item.title,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = TvTextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
        )

        // Modifier order matters here. The first padding sets the badge 8dp in from the corner
        // before the background is drawn, and the second padding adds space around the text inside
        // the rounded background.
        if (item.remarks.isNotBlank()) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .background(
                        TvBadgeBackground,
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            ) {
                // copy(fontSize = 11.sp) changes only the size and keeps labelLarge's other
                // settings. With maxLines = 1 and no overflow set, long remarks are clipped
                // without an ellipsis.
                Text(
                    text = item.remarks,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp),
                    color = TvAccentCyan,
                    maxLines = 1,
                )
            }
        }
    }
}
