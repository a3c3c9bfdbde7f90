/*
 * Checks the first start and the one after it. A lifecycle callback registered before launch notes
 * whether any created instance shows a tutorial prompt. Started intents are drained from the
 * application to find the About screen and the permission request, and the default station list is
 * compared with the bundled JSON.
 */
package com.dorlatra.ghostbox

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by the lifecycle callback and reset by hand before the second launch.
     */
    private var tutorialShown = false

    @Before
    fun watchTutorial() {
        // The night mode set in onCreate recreates the activity, so each instance is looked at
        // right after its onCreate.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
                if (activity.tapTargetPrompt() != null) tutorialShown = true
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Each read of nextStartedActivity removes one intent, so this empties the queue and a later
     * call sees only newer starts.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun firstStartShowsTutorialAndAboutOnlyOnceAndLoadsDefaultStations() {
        val activity = launchFromLauncher().get()
        assertTrue(tutorialShown)
        val started = startedActivities()
        val about = started.single { it.component?.className == AboutUsActivity::class.java.name }
        // A runtime permission request shows up as a started activity with this action.
        assertTrue(started.any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" })

        idleUntil { activity.radioStations.isNotEmpty() }
        val json = JSONArray(app.resources.openRawResource(R.raw.default_stations).bufferedReader().readText())
        assertEquals((0 until json.length()).map { json.getString(it) }, activity.radioStations)

        // The About intent the app started is launched for real so its label can be read;
        // about_text is looked up by name.
        val aboutScreen = Robolectric.buildActivity(AboutUsActivity::class.java, about).setup().get()
        assertEquals(app.getString(app.resources.getIdentifier("about_text", "string", app.packageName)),
            aboutScreen.findViewById<TextView>(R.id.label).text.toString())

        // Same test, same preferences: the first launch stored that the app has run, so the second
        // must show neither the tutorial nor About.
        tutorialShown = false
        launchFromLauncher()
        assertFalse(tutorialShown)
        assertTrue(startedActivities().none { it.component?.className == AboutUsActivity::class.java.name })
    }
}
