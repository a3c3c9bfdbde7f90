/*
 * Refills radioStations from the given list and, if it is non-empty, picks a random starting
 * index.
 */
package com.dorlatra.ghostbox

import android.util.Log
import java.util.Random

internal suspend fun MainActivity.loadStationsFromJsonCoroutine(allRadioStationArrays: List<String>) {
    radioStations.clear()
    radioStations.addAll(allRadioStationArrays)
    Log.d("MainActivity", "RadioStations loaded: ${radioStations.size} stations")
    if (radioStations.isNotEmpty()) {
        // Start playback from a random station
        currentStationIndex = Random().nextInt(radioStations.size)
        Log.d("MainActivity", "Current Station Index set to: $currentStationIndex")
    }
}
