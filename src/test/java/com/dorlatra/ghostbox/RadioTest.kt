/*
 * Drives MainActivity's radio scanning against a local StationServer of four stations. Each test
 * gets a freshly launched activity whose station list is swapped for the local URLs. A listener on
 * the main player records which station it moves to and at what app-clock time. Tests press
 * buttons and flip switches, advance time through idle and idleUntil, then check order, pacing,
 * volumes and drawables, and that stop or leaving the screen ends every player, loop and effect.
 */
package com.dorlatra.ghostbox

import android.media.audiofx.EnvironmentalReverb
import android.os.SystemClock
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private val server = StationServer(4)
    private val controller = launchFromLauncher()
    private val activity = controller.get()
    private val player = activity.field<ExoPlayer>("player")

    /** The stations that the main player is given, in turn, with the app's clock at each. */
    private val played = mutableListOf<Int>()
    private val playedAt = mutableListOf<Long>()

    init {
        idleUntil { activity.radioStations.isNotEmpty() }
        // The load suspends, so runBlocking holds the constructor until the four local URLs are in
        // place.
        runBlocking { activity.loadStationsFromJsonCoroutine(server.urls) }
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                if (item != null) {
                    // An index into server.urls, so entries are station numbers 0 to 3; a URI not
                    // served here would give -1.
                    played += server.urls.indexOf(item.localConfiguration!!.uri.toString())
                    // uptimeMillis is Robolectric's controlled clock, moved only by looper idling,
                    // so gaps between entries are exact and can be compared for equality.
                    playedAt += SystemClock.uptimeMillis()
                }
            }
        })
    }

    @After
    fun closeServer() = server.close()

    private fun drawableOf(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    private fun click(id: Int) = activity.findViewById<ImageButton>(id).performClick()

    private fun switch(id: Int) = activity.findViewById<SwitchCompat>(id)

    /**
     * Every gap between consecutive times must equal expected: 1000, 3250 and 5500 give [2250,
     * 2250]. Fewer than two times fail, and a failure prints the gaps.
     */
    private fun assertGaps(expected: Long, times: List<Long> = playedAt) {
        val gaps = times.zipWithNext { a, b -> b - a }
        assertTrue(gaps.toString(), gaps.isNotEmpty() && gaps.all { it == expected })
    }

    /** A station that the player was opening when it stopped may still be asked for, no more. */
    private fun assertNoMoreStations() {
        // The first second lets an open already under way finish. Only then are requests and
        // transitions counted, and five more seconds must add none.
        idle(Duration.ofSeconds(1))
        val requested = server.requests.size
        val stations = played.size
        idle(Duration.ofSeconds(5))
        assertEquals(requested, server.requests.size)
        assertEquals(stations, played.size)
    }

    @Test
    fun playScansStationsUnderWhiteNoiseAndStopEndsEverything() {
        val whiteNoise = activity.field<ExoPlayer>("whiteNoisePlayer")
        val first = activity.currentStationIndex
        // Holding the answer keeps the app in its connecting state long enough to check volumes
        // and icons.
        server.open = false
        click(R.id.playButton)
        idleUntil { server.requests.size == 1 }
        assertEquals(first, server.requests[0])
        assertEquals(0.1f, whiteNoise.volume)
        assertEquals(R.drawable.lightbulb_connecting, drawableOf(R.id.ivLightbulb))
        assertEquals(R.drawable.baseline_power_settings_new_24, drawableOf(R.id.playButton))

        server.open = true
        idleUntil { drawableOf(R.id.ivLightbulb4) == R.drawable.lightbulb_connected }
        // Noted once a station plays; the same count after three more stations shows nothing adds
        // a listener per station.
        val listeners = listenersOf(player)
        assertEquals(0.01f, whiteNoise.volume)
        assertEquals(1.0f, player.volume)
        assertTrue(whiteNoise.playerError == null && whiteNoise.playbackState != Player.STATE_IDLE)

        idleUntil { played.size >= 3 }
        // Stations follow in order and wrap modulo 4: starting at 3 gives 3, 0, 1.
        assertEquals(listOf(first, first + 1, first + 2).map { it % 4 }, played.take(3))
        // 2250 ms is the default time on station, the value btnIncrease raises to 2275 in the
        // pacing test.
        assertGaps(2250)
        assertEquals(listeners, listenersOf(player))

        switch(R.id.switchReverseSearch).isChecked = true
        ShadowLog.clear()
        click(R.id.playButton)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(Player.STATE_IDLE, whiteNoise.playbackState)
        assertFalse(switch(R.id.switchReverseSearch).isChecked)
        assertEquals(0, activity.currentStationIndex)
        assertEquals(R.drawable.baseline_power_settings_new_24_on, drawableOf(R.id.playButton))
        // Stop asks AdManager for an interstitial; none has loaded under the test, so its
        // not-ready branch is what gets logged.
        assertTrue(ShadowLog.getLogsForTag("AdManager").any { it.msg == "Interstitial ad not ready" })
        assertNoMoreStations()
    }

    @Test
    fun leavingTheScreenStopsScanning() {
        click(R.id.playButton)
        idleUntil { played.size >= 2 }
        switch(R.id.switchSecondStream).performClick()
        switch(R.id.switchFrequency).performClick()
        idleUntil { activity.field<ExoPlayer?>("secondPlayer") != null }
        // pause runs onPause only, so scanning, both switches and the second player must all end
        // there, before any onStop.
        controller.pause()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(switch(R.id.switchSecondStream).isChecked || switch(R.id.switchFrequency).isChecked)
        assertNoMoreStations()
        assertEquals(null, activity.field<ExoPlayer?>("secondPlayer"))

        controller.stop().destroy()
        assertTrue(listOf("player", "whiteNoisePlayer", "ghostFrequencyPlayer").all { activity.field<ExoPlayer>(it).isReleased })
    }

    @Test
    fun timeOnStationStepsBy25NeverBelow500AndPacesTheScan() {
        val bar = activity.findViewById<SeekBar>(R.id.progressBarSpeed)
        click(R.id.btnIncrease)
        assertEquals(2275, bar.progress)
        // Eighty steps of 25 would reach 275, but 71 steps already reach 500, and the rest must
        // leave it there.
        repeat(80) { click(R.id.btnDecrease) }
        assertEquals(500, bar.progress)
        click(R.id.btnIncrease)
        assertEquals(525, bar.progress)

        click(R.id.playButton)
        idleUntil { played.size >= 3 }
        assertGaps(525)

        // Stop and start again at once: one scan goes on, not two.
        click(R.id.playButton)
        click(R.id.playButton)
        // Earlier entries are dropped so the gaps come only from the restarted scan; a second scan
        // running alongside would make them shorter or uneven.
        played.clear()
        playedAt.clear()
        idleUntil { played.size >= 4 }
        assertGaps(525)
    }

    @Test
    fun reverseSearchPlaysBackwardsAndRandomSearchTurnsItOff() {
        val reverse = switch(R.id.switchReverseSearch)
        val random = switch(R.id.switchRandomSearch)
        // From index 0 with reverse on, the first four stations expected are 3, 2, 1, 0, the step
        // back from 0 wrapping to the last station.
        activity.currentStationIndex = 0
        reverse.isChecked = true
        click(R.id.playButton)
        idleUntil { played.size >= 4 }
        assertEquals(listOf(3, 2, 1, 0), played.take(4))

        // Turning random on must turn reverse off; reverse does the same to random at the end.
        random.isChecked = true
        assertTrue(random.isChecked && !reverse.isChecked)
        val before = played.size
        idleUntil { played.size >= before + 12 }
        // Each step is taken modulo 4: forward always gives 1 and reverse 3, so more than one
        // distinct step among eleven shows the order is no longer fixed. For example, 2 to 0 gives
        // (0 − 2 + 4) % 4 = 2.
        val steps = played.drop(before).zipWithNext { a, b -> (b - a + 4) % 4 }
        assertTrue(steps.toString(), steps.toSet().size > 1)

        reverse.isChecked = true
        assertTrue(reverse.isChecked && !random.isChecked)
    }

    @Test
    fun continentChooserShowsTheNameAndLoadsItsStations() {
        click(R.id.btnContinentChooser)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Names are read from the dialog's adapter, in the order the list shows them.
        val names = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("Africa", "Asia", "North America", "South America", "Oceania", "Europe", "Default"), names)

        shadowOf(dialog.listView).performItemClick(5)
        val europe = JSONArray(activity.resources.openRawResource(R.raw.europe).bufferedReader().readText())
        // Loading runs asynchronously, so the test waits until the length matches the bundled
        // europe JSON before comparing entries in order.
        idleUntil { activity.radioStations.size == europe.length() }
        assertEquals((0 until europe.length()).map { europe.getString(it) }, activity.radioStations)
        assertEquals("Europe", activity.findViewById<TextView>(R.id.tvSelectedContinent).text.toString())
        assertTrue(activity.currentStationIndex in activity.radioStations.indices)
    }

    @Test
    fun secondRadioPlaysAlongsideUntilItsSwitchOrStopEndsIt() {
        val second = switch(R.id.switchSecondStream)
        click(R.id.playButton)
        idleUntil { played.isNotEmpty() }
        assertTrue(second.isEnabled)
        second.performClick()
        idleUntil { activity.field<ExoPlayer?>("secondPlayer")?.playbackState == Player.STATE_READY }
        val secondPlayer = activity.field<ExoPlayer>("secondPlayer")
        assertTrue(secondPlayer.currentMediaItem!!.localConfiguration!!.uri.toString() in server.urls)
        // Counted once the second player is ready. It must still be the same after the main player
        // moves on and five more seconds pass, so the player gains no listeners over time.
        val listeners = listenersOf(secondPlayer)
        val scanned = played.size
        idleUntil { played.size > scanned }
        idle(Duration.ofSeconds(5))
        assertEquals(listeners, listenersOf(secondPlayer))

        // Off drops the second player at once, and nothing recreates it in the next five seconds.
        second.performClick()
        assertEquals(null, activity.field<ExoPlayer?>("secondPlayer"))
        idle(Duration.ofSeconds(5))
        assertEquals(null, activity.field<ExoPlayer?>("secondPlayer"))

        second.performClick()
        idleUntil { activity.field<ExoPlayer?>("secondPlayer") != null }
        // Off and on again at once: one loop goes on, a station each time on station.
        second.performClick()
        second.performClick()
        idleUntil { activity.field<ExoPlayer?>("secondPlayer") != null }
        // Listens on the player made by the last switch-on; changes exactly 2250 ms apart show
        // that only one loop survived the quick off and on.
        val changedAt = mutableListOf<Long>()
        activity.field<ExoPlayer>("secondPlayer").addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { changedAt += SystemClock.uptimeMillis() }
        })
        idleUntil { changedAt.size >= 3 }
        assertGaps(2250, changedAt)
        // Stop must uncheck the switch and leave no second player even ten seconds later.
        click(R.id.playButton)
        assertFalse(second.isChecked)
        idle(Duration.ofSeconds(10))
        assertEquals(null, activity.field<ExoPlayer?>("secondPlayer"))
    }

    @Test
    fun ghostFrequencyPlaysTheBundledToneUntilTurnedOffOrStopped() {
        val ghost = activity.field<ExoPlayer>("ghostFrequencyPlayer")
        val frequency = switch(R.id.switchFrequency)
        frequency.performClick()
        idleUntil { ghost.playbackState == Player.STATE_READY }
        // The tone comes from the bundled raw resource, addressed by an android.resource URI of
        // the package name and resource id.
        assertEquals("android.resource://${activity.packageName}/${R.raw.ghostfrequency}",
            ghost.currentMediaItem!!.localConfiguration!!.uri.toString())
        frequency.performClick()
        assertEquals(Player.STATE_IDLE, ghost.playbackState)

        // Second round: the tone is switched on during a scan, and stop must silence it and
        // uncheck its switch.
        click(R.id.playButton)
        frequency.performClick()
        idleUntil { played.isNotEmpty() && ghost.playbackState != Player.STATE_IDLE }
        click(R.id.playButton)
        assertEquals(Player.STATE_IDLE, ghost.playbackState)
        assertFalse(frequency.isChecked)
        frequency.performClick()
        assertTrue(ghost.playWhenReady && ghost.playbackState != Player.STATE_IDLE)
    }

    @Test
    fun reverbAndEchoSlowBothStreamsUnderAnEnvironmentalReverb() {
        click(R.id.playButton)
        idleUntil { played.isNotEmpty() }
        switch(R.id.switchSecondStream).performClick()
        idleUntil { activity.field<ExoPlayer?>("secondPlayer") != null }
        val secondPlayer = activity.field<ExoPlayer>("secondPlayer")

        val reverbSwitch = switch(R.id.switchReverbEcho)
        reverbSwitch.performClick()
        idleUntil { activity.field<EnvironmentalReverb?>("environmentalReverb") != null }
        val reverb = activity.field<EnvironmentalReverb>("environmentalReverb")
        assertTrue(reverb.enabled)
        assertEquals(2000.toShort(), reverb.reverbLevel)
        assertEquals(10000, reverb.decayTime)
        assertEquals(0.41f, player.playbackParameters.speed)
        assertEquals(0.41f, secondPlayer.playbackParameters.speed)

        // Off undoes both parts: the reverb object is dropped and normal speed returns on both
        // players.
        reverbSwitch.performClick()
        assertEquals(null, activity.field<EnvironmentalReverb?>("environmentalReverb"))
        assertEquals(1.0f, player.playbackParameters.speed)
        assertEquals(1.0f, secondPlayer.playbackParameters.speed)

        reverbSwitch.performClick()
        idleUntil { activity.field<EnvironmentalReverb?>("environmentalReverb") != null }
        click(R.id.playButton)
        assertFalse(reverbSwitch.isChecked)
        assertEquals(null, activity.field<EnvironmentalReverb?>("environmentalReverb"))
        assertEquals(1.0f, player.playbackParameters.speed)
    }
}
