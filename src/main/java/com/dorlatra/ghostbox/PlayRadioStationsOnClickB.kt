package com.dorlatra.ghostbox

/**
 * Same call as the A handler; it runs playRadioStations inside a coroutine.
 */
internal suspend fun MainActivity.playRadioStationsOnClickB() {
    playRadioStations()
}
