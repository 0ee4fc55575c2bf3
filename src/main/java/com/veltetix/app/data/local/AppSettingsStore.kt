package com.veltetix.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * This delegate gives one DataStore per process for this name; opening the same file through a
 * second DataStore throws.
 */
val Context.settingsDataStore by preferencesDataStore(name = "veltetix_settings")
