/*
 * Launches MainActivity under Robolectric and checks what the screen shows and does: the settings
 * panel, the drawer and its items, the ten-step tutorial, the magnetometer tint on both radar
 * images, the no-sensor toast, and the fading apparition with its vibration and edge glow. Views
 * are drawn into bitmaps to read pixels, and time moves only through the shared idle helpers.
 */
package com.dorlatra.ghostbox

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Draws the whole view into a fresh ARGB bitmap and returns one pixel as a packed colour int.
     */
    private fun pixel(view: View, x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    @Test
    fun settingsButtonShowsAndHidesThePanel() {
        val activity = launchFromLauncher().get()
        val panel = activity.findViewById<View>(R.id.linearLayout)
        assertEquals(View.GONE, panel.visibility)
        activity.findViewById<ImageButton>(R.id.btnSettings).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        activity.findViewById<ImageButton>(R.id.btnSettings).performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun drawerOpensWithTheVersionAndItsItemsDoTheirWork() {
        // Robolectric starts each test with empty preferences, so without this the launch would
        // count as a first run.
        AppPreferencesManager.setFirstRun(app, false)
        val activity = launchFromLauncher().get()
        // Drains activities started during launch so later reads of nextStartedActivity see only
        // the drawer's intents; count forces the lazy sequence to run.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val navigation = activity.findViewById<NavigationView>(R.id.navigationView)
        activity.findViewById<ImageButton>(R.id.btnMenu).performClick()
        // The drawer slides as the screen is drawn.
        idleUntil { pixel(activity.window.decorView, 0, 0); drawer.isDrawerOpen(navigation) }
        assertEquals("Version 1.0", navigation.getHeaderView(0).findViewById<TextView>(R.id.versionTextView).text.toString())

        navigation.menu.performIdentifierAction(R.id.about_us, 0)
        assertEquals(AboutUsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        navigation.menu.performIdentifierAction(R.id.email, 0)
        // No activity handles the email intent under Robolectric, so the app's fallback toast is
        // expected.
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast())
        navigation.menu.performIdentifierAction(R.id.rate, 0)
        navigation.menu.performIdentifierAction(R.id.otherApps, 0)
        val store = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), store.map { it.action })
        // Compared as a set because only the two paths are checked, not their order.
        assertEquals(setOf("/store/apps/details", "/store/apps/dev"), store.map { it.data!!.path }.toSet())

        navigation.menu.performIdentifierAction(R.id.help, 0)
        // Waits for the drawer to leave the screen before looking for prompts.
        idleUntil { pixel(activity.window.decorView, 0, 0); !drawer.isDrawerVisible(navigation) }
        val titles = mutableListOf<String>()
        repeat(10) {
            idleUntil { activity.tapTargetPrompt() != null }
            val view = activity.tapTargetPrompt()!!
            titles += view.promptOptions.primaryText.toString()
            val corner = (activity.window.decorView.height - 1).toFloat()
            // A single ACTION_DOWN at the bottom-left corner of the screen is what moves each
            // prompt on.
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, corner, 0))
            // Waits until this prompt view is gone or replaced by another instance.
            idleUntil { activity.tapTargetPrompt() !== view }
        }
        assertEquals(listOf("Reverb and Echo Effects", "Reverse Search", "Random Search", "Second Radio",
            "18.98hz(Ghost Frequency)", "Electro Magnetic Field Detectors", "Time On Station", "Start",
            "Increase Time On Station", "Decrease Time On Station"), titles)
        // A second after the tenth prompt, none may remain.
        idle(Duration.ofSeconds(1))
        assertEquals(null, activity.tapTargetPrompt())
    }

    @Test
    fun magnetometerTintsBothRadarsFromYellowToRed() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // Added before launch so the activity finds a magnetometer when it looks for one.
        shadowOf(sensorManager).addSensor(magnetometer)
        val activity = launchFromLauncher().get()
        val radars = listOf(activity.findViewById<ImageView>(R.id.imgviewEmf), activity.findViewById(R.id.imgviewEmf2))

        // Each field is split as 0.6 and 0.8 of its value on x and y, so the vector's magnitude
        // equals it: 50 becomes (30, 40, 0). The expected greens 255, 191, 63 and 0 fit 255 × (1 −
        // magnitude / 200), rounded down and held at 0.
        for ((field, colour) in listOf(0f to Color.YELLOW, 50f to Color.rgb(255, 191, 0), 150f to Color.rgb(255, 63, 0), 500f to Color.RED)) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(field * 0.6f, field * 0.8f, 0f)).build())
            // Sampled a quarter across and halfway down each radar; the field value is the failure
            // message.
            for (radar in radars) assertEquals(field.toString(), colour, pixel(radar, radar.width / 4, radar.height / 2))
        }
        assertFalse(ShadowToast.showedToast("No Magno Sensor Found"))
    }

    @Test
    fun withoutMagnetometerTheScreenSaysSoAndGoesOn() {
        // No magnetometer is added in this test, so the toast is expected at launch, and play must
        // still bring up the apparition.
        val activity = launchFromLauncher().get()
        assertTrue(ShadowToast.showedToast("No Magno Sensor Found"))
        activity.findViewById<ImageButton>(R.id.playButton).performClick()
        idleUntil { activity.findViewById<View>(R.id.fadingImageView).visibility == View.VISIBLE }
    }

    /** Whether the edge view draws its glow; Robolectric's canvas here notes what is drawn. */
    private fun glows(edge: View): Boolean {
        val canvas = Canvas(Bitmap.createBitmap(edge.width, edge.height, Bitmap.Config.ARGB_8888))
        edge.draw(canvas)
        // Counts drawRect calls. That history exists only in LEGACY graphics mode, which is why
        // the apparition test overrides the class's NATIVE mode.
        return shadowOf(canvas).rectPaintHistoryCount > 0
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun apparitionsFadeInAndOutAndTappingOneVibratesAndGlows() {
        val activity = launchFromLauncher().get()
        val image = activity.findViewById<ImageView>(R.id.fadingImageView)
        activity.findViewById<ImageButton>(R.id.playButton).performClick()
        assertTrue(activity.findViewById<View>(R.id.imgviewEmf).animation is RotateAnimation)
        assertTrue(activity.findViewById<View>(R.id.imgviewEmf2).animation is RotateAnimation)
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue(shadowOf(image.drawable).createdFromResId in listOf(R.drawable.hand, R.drawable.hand1, R.drawable.hand2, R.drawable.hand3))
        // The image must fade in until fully opaque before it is tapped.
        idleUntil { image.alpha == 1f }

        val edge = activity.findViewById<GlowingEdgeView>(R.id.glowingEdgeView)
        assertFalse(glows(edge))
        image.performClick()
        // A tap vibrates for 200 ms and lights the edge; 250 ms later the glow must be off again.
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(glows(edge))
        idle(Duration.ofMillis(250))
        assertFalse(glows(edge))

        // One full cycle: the image fades out to GONE, then comes back fully opaque.
        idleUntil { image.visibility == View.GONE }
        idleUntil { image.visibility == View.VISIBLE && image.alpha == 1f }

        // Stop ends the fades: no image comes back.
        activity.findViewById<ImageButton>(R.id.playButton).performClick()
        // 2500 slices of 10 ms check 25 seconds of looper time, at every step, for any returning
        // image.
        repeat(2500) {
            idle(Duration.ofMillis(10))
            assertEquals(View.GONE, image.visibility)
        }
    }
}
