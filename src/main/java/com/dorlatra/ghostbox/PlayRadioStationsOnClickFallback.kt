/*
 * Forwards to MainActivity.playRadioStations exactly as playRadioStationsOnClick does, adding
 * nothing.
 */
package com.dorlatra.ghostbox

/**
 * Same call as playRadioStationsOnClick, made from the play button's catch branch; it runs
 * playRadioStations inside a coroutine.
 */
internal suspend fun MainActivity.playRadioStationsOnClickFallback() {
    playRadioStations()
}
