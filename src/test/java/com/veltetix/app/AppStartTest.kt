/*
 * Robolectric Compose test that launches MainActivity in a TV-sized landscape configuration and
 * checks the home top bar labels are on screen. It then waits for first-run preset seeding to
 * leave an active source, checks the stored sources match PresetSources in order with the default
 * one active, and finally waits for the top bar to show that source's name.
 */
package com.veltetix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.veltetix.app.data.repository.PresetSources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsHomeTopBarAndActivatesTheDefaultPreset() {
        listOf("搜索", "历史", "收藏", "漫威", "设置").forEach {
            // Several nodes can carry the same label, and a single-node finder fails when more
            // than one matches, so only the first match is checked.
            compose.onAllNodesWithText(it).onFirst().assertIsDisplayed()
        }
        val sources = ApplicationProvider.getApplicationContext<VelteTixApplication>().sourceRepository
        // Seeding runs in the background, so the active source stays null until it ends; the
        // repository call is suspending and is bridged with runBlocking inside the poll.
        compose.waitUntil(20_000) { runBlocking { sources.getActiveSource() } != null }
        runBlocking {
            // The api lists are compared in order, so seeding must keep PresetSources' order and
            // add nothing else.
            assertEquals(PresetSources.list.map { it.api }, sources.getAllSources().map { it.api })
            assertEquals(PresetSources.DEFAULT_API, sources.getActiveSource()!!.api)
        }
        // The top bar names the active source.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("非凡资源 (秒播)").fetchSemanticsNodes().isNotEmpty() }
    }
}
