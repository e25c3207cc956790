package app.baseline.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.baseline.data.dto.ProfileDto
import app.baseline.data.dto.RosterDto

/**
 * Small in-memory cache of rosters, profiles and injured ids so screens can show them
 * without refetching every time; cleared naturally when the process dies.
 */
object SumoCache {
    val rosters: MutableMap<String, RosterDto> = mutableMapOf()
    val profiles: MutableMap<Int, ProfileDto> = mutableMapOf()

    // Known injured rikishi ids, observable from Compose.
    var injuredIds by mutableStateOf<Set<Int>>(emptySet())
}
