/*
 * Tests HistoryViewModel and FavoritesViewModel over the application's mediaRepository. Each test
 * keeps a collector on the view model's StateFlow in its own scope, writes rows through the
 * repository and idles the main looper until the flow's value shows them. It then checks ordering,
 * rebuilding a MediaItem from a stored row, removal and clearing.
 */
package com.veltetix.app.ui.screens.library

import androidx.lifecycle.viewModelScope
import com.veltetix.app.awaitMain
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.MediaItem
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryViewModelsTest {
    private val app = RuntimeEnvironment.getApplication() as VelteTixApplication
    private val repo = app.mediaRepository

    /** Idles the main looper until the flow's value meets [cond]; Room emits from its own threads. */
    private fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T = awaitMain("flow value", { value }, 3_000, cond)

    @Test
    fun history_listsNewestFirst_opensById_removesAndClears() {
        val vm = HistoryViewModel(app)
        // Keeps one collector on history in the view model's scope for the rest of the test, while
        // the test reads the flow's value.
        vm.viewModelScope.launch { vm.history.collect {} }
        runBlocking {
            repo.saveHistory(MediaItem("a1", "甲", "p1"), "src", "线路1", "第1集", 0, 45_000, 60_000)
            // The 5 ms gap makes b2 strictly newer, so newest-first ordering puts b2 before a1.
            Thread.sleep(5)
            repo.saveHistory(MediaItem("b2", "乙", "p2"), "src", "线路1", "第3集", 2, 1_000, 60_000)
        }
        val list = vm.history.await { it.size == 2 }
        assertEquals(listOf("b2", "a1"), list.map { it.recordKey })

        // rememberAndOpen rebuilds the MediaItem from the row's stored id, title and picture, so
        // it equals the item that was saved.
        val opened = vm.rememberAndOpen(list[1])
        assertEquals(MediaItem("a1", "甲", "p1"), opened)

        vm.remove(list[0])
        assertEquals(listOf("a1"), vm.history.await { it.size == 1 }.map { it.vodId })
        vm.clearAll()
        vm.history.await { it.isEmpty() }
    }

    @Test
    fun favorites_listsToggled_opensById_removes() {
        val vm = FavoritesViewModel(app)
        vm.viewModelScope.launch { vm.favorites.collect {} }
        runBlocking {
            // toggleFavorite on an item not yet stored adds it; the remarks value is later checked
            // to survive the round trip.
            repo.toggleFavorite(MediaItem("f1", "丙", "p3", remarks = "HD"), "src")
            repo.toggleFavorite(MediaItem("f2", "丁", "p4"), "src")
        }
        val list = vm.favorites.await { it.size == 2 }
        // Compared as a set because this test does not fix the order of favourites.
        assertEquals(setOf("f1", "f2"), list.map { it.contentKey }.toSet())
        val f1 = list.first { it.vodId == "f1" }
        assertEquals(MediaItem("f1", "丙", "p3", remarks = "HD"), vm.rememberAndOpen(f1))

        vm.remove(f1)
        assertEquals(listOf("f2"), vm.favorites.await { it.size == 1 }.map { it.vodId })
    }
}
