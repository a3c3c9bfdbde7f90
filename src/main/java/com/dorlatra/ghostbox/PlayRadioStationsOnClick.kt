/*
 * Forwards to MainActivity.playRadioStations and adds nothing of its own.
 */
package com.dorlatra.ghostbox

/**
 * Delegates to playRadioStations; it suspends, so it must be called from a coroutine.
 */
internal suspend fun MainActivity.playRadioStationsOnClick() {
    playRadioStations()
}
