/*
 * Forwards the click to playSecondRadioStations with no added logic.
 */
package com.dorlatra.ghostbox

internal suspend fun MainActivity.playSecondRadioStationsOnClick() {
    playSecondRadioStations()
}
