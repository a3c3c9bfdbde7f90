/*
 * Shared test helpers. They start MainActivity the way the launcher does, step Robolectric's main
 * looper in short slices while background threads run in real time, read private fields and
 * listener counts by reflection, and serve local stations over HTTP. Tests call launchFromLauncher
 * first and then move time only through idle or idleUntil, so the app clock and the real threads
 * advance together.
 */
package com.dorlatra.ghostbox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors

/** Starts the activity that the manifest names for the launcher, with the launcher's intent. */
fun launchFromLauncher(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The intent comes from the manifest's launcher entry; the !! fails the test outright if none
    // is declared.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(activityClass, intent).setup() as ActivityController<MainActivity>
    // Each frame of the animations moves the clock on; by a millisecond, the scan's timing holds.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
    return controller
}

/** Runs the main looper in small steps, letting the clock move, until the condition holds. */
fun idleUntil(timeout: Duration = Duration.ofSeconds(20), condition: () -> Boolean) {
    // The timeout counts real time, not looper time, so a condition that never holds fails after
    // about twenty wall-clock seconds.
    val end = System.nanoTime() + timeout.toNanos()
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        idle(Duration.ofMillis(10))
    }
}

/**
 * Moves the looper clock in slices of at most 10 ms and sleeps 2 ms of real time after each, so
 * server and player threads can deliver data; 25 ms runs as 10, 10 and 5.
 */
fun idle(time: Duration) {
    var left = time.toMillis()
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
        left -= 10
        Thread.sleep(2)
    }
}

/** The tap-target prompt that the activity shows over its screen, if any. */
fun Activity.tapTargetPrompt(): MaterialTapTargetPrompt.PromptView? {
    val decor = window.decorView as ViewGroup
    // Only direct children of the decor view are searched, and the first prompt found is returned.
    return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<MaterialTapTargetPrompt.PromptView>().firstOrNull()
}

/** Reads a private field of the activity, such as one of its players. */
inline fun <reified T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** How many listeners a player holds. */
fun listenersOf(player: ExoPlayer): Int {
    // The player's listener collection is reached by field name and its size method, so tests can
    // check that scanning adds no listeners over time.
    val listeners = player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(player)
    return listeners.javaClass.getMethod("size").invoke(listeners) as Int
}

/**
 * Internet radio stations on 127.0.0.1: each streams silence as a WAV file, a little at a time as
 * a radio does, and the number of each station asked for is noted in turn. While [open] is false,
 * answers wait.
 */
class StationServer(count: Int) : AutoCloseable {
    /**
     * Sixty seconds of audio at 8000 one-byte samples a second.
     */
    private val audio = wav(8000 * 60)
    /**
     * Port 0 lets the system pick a free port, which urls then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile var open = true
    val requests: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    val urls = (0 until count).map { "http://127.0.0.1:${server.address.port}/station$it.wav" }

    init {
        server.createContext("/") { exchange ->
            val station = exchange.requestURI.path.removePrefix("/station").removeSuffix(".wav").toInt()
            requests += station
            // The station is noted before the wait, so a test can see the request while its answer
            // is still held.
            while (!open) Thread.sleep(5)
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            // A length of 0 makes HttpServer send the body chunked, with no length given in
            // advance.
            exchange.sendResponseHeaders(200, 0)
            try {
                exchange.responseBody.use { body ->
                    // Like a radio server, a burst of four seconds first, then the rest as it plays.
                    body.write(audio, 0, 44 + 32000)
                    // After the burst, 800 bytes (a tenth of a second of audio) go out every 20
                    // ms. The remaining 448000 bytes take 560 writes, about 11 seconds.
                    for (at in 44 + 32000 until audio.size step 800) {
                        body.write(audio, at, minOf(800, audio.size - at)); body.flush(); Thread.sleep(20)
                    }
                }
            } catch (e: java.io.IOException) {
                // The player hung up.
            }
        }
        // Without its own executor, HttpServer runs handlers on its dispatcher thread, so one held
        // or slow stream would stall every other station.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** 8 kHz, 8-bit mono PCM. */
    private fun wav(samples: Int) = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples)
        .apply { while (hasRemaining()) put(128.toByte()) }.array()

    override fun close() = server.stop(0)
}
