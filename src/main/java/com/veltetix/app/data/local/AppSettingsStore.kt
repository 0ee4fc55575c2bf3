/*
 * Wraps one Preferences DataStore file with typed keys for the chosen source key, decode mode,
 * first-launch flag and preset-seeded flag. Reads of the first three are Flows that emit again on
 * each edit, while isPresetSeeded takes a single snapshot. Writes are suspend edits.
 */
package com.veltetix.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate binds a single DataStore to this file name on the Context. Every AppSettingsStore
 * therefore reads and writes the same store.
 */
val Context.settingsDataStore by preferencesDataStore(name = "veltetix_settings")

class AppSettingsStore(private val context: Context) {

    private val currentSourceKey = stringPreferencesKey("current_source_key")
    private val decodeModeKey = stringPreferencesKey("decode_mode")
    private val firstLaunchKey = booleanPreferencesKey("first_launch_done")
    // Only this exact key string is read. A value saved under a different name is ignored, and
    // isPresetSeeded then returns false.
    private val presetSeededKey = booleanPreferencesKey("preset_seeded_v3")

    // Emits null until setCurrentSourceKey has run, and decodeMode does the same. firstLaunchDone
    // instead maps a missing value to false.
    val currentSourceKeyFlow = context.settingsDataStore.data.map { it[currentSourceKey] }
    val decodeMode = context.settingsDataStore.data.map { it[decodeModeKey] }
    val firstLaunchDone = context.settingsDataStore.data.map { it[firstLaunchKey] ?: false }

    suspend fun setCurrentSourceKey(key: String) {
        context.settingsDataStore.edit { it[currentSourceKey] = key }
    }

    suspend fun setDecodeMode(mode: String) {
        context.settingsDataStore.edit { it[decodeModeKey] = mode }
    }

    // first() suspends until the current preferences arrive and then stops collecting. It returns
    // one value, not a stream.
    suspend fun isPresetSeeded(): Boolean = context.settingsDataStore.data
        .map { it[presetSeededKey] ?: false }.first()

    suspend fun setPresetSeeded() {
        context.settingsDataStore.edit { it[presetSeededKey] = true }
    }

    suspend fun setFirstLaunchDone(done: Boolean) {
        context.settingsDataStore.edit { it[firstLaunchKey] = done }
    }
}
