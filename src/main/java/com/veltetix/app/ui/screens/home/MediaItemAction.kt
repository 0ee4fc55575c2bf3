/*
 * A no-op item handler that ignores the MediaItem it receives.
 */
package com.veltetix.app.ui.screens.home

import com.veltetix.app.data.model.MediaItem

private object MediaItemAction : (MediaItem) -> Unit { override fun invoke(item: MediaItem) {} }
