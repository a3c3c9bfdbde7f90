package com.dorlatra.ghostbox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

/** Starts the activity that the manifest names for the launcher, with the launcher's intent. */
fun launchFromLauncher(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(activityClass, intent).setup() as ActivityController<MainActivity>
}

/** Runs the main looper in small steps, letting the clock move, until the condition holds. */
fun idleUntil(timeout: Duration = Duration.ofSeconds(20), condition: () -> Boolean) {
    val end = System.nanoTime() + timeout.toNanos()
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        idle(Duration.ofMillis(10))
    }
}

fun idle(time: Duration) {
    var left = time.toMillis()
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
        left -= 10
        Thread.sleep(2)
    }
}

/** Reads a private field of the activity, such as one of its players. */
inline fun <reified T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Internet radio stations on 127.0.0.1: each serves the app's own white noise as a WAV file, and
 * every request is noted with the station's number and the app's clock.
 */
class StationServer(count: Int) : AutoCloseable {
    class Request(val station: Int, val atMillis: Long)

    private val audio = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.whitenoise).readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    val urls = (0 until count).map { "http://127.0.0.1:${server.address.port}/station$it.wav" }

    init {
        server.createContext("/") { exchange ->
            val station = exchange.requestURI.path.removePrefix("/station").removeSuffix(".wav").toInt()
            requests += Request(station, SystemClock.uptimeMillis())
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, audio.size.toLong())
            exchange.responseBody.use { it.write(audio) }
        }
        server.start()
    }

    fun stations() = requests.toList().map { it.station }

    override fun close() = server.stop(0)
}
