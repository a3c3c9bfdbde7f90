/*
 * Runs the ghost-box screen: a scan loop feeds one station URL at a time from radioStations into
 * player, while whiteNoisePlayer plays a bundled noise track that is turned down when a station is
 * ready and back up when it ends. Optional extras share the same activity state: a second,
 * randomly chosen stream in secondPlayer, an environmental reverb with slowed playback attached to
 * both radio players, a tone in ghostFrequencyPlayer, and the magnetometer tinting two radar
 * icons. Station lists are parsed from raw JSON resources on the IO dispatcher and handed back on
 * the main thread. stopRadio is the teardown shared by the play button, onPause and onDestroy; it
 * resets the flags, cancels the jobs and handler callbacks, and releases the second player.
 */
package com.dorlatra.ghostbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.audiofx.EnvironmentalReverb
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.AuxEffectInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.transition.TransitionManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.RenderMode
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import java.util.ArrayList
import java.util.Random
import kotlin.math.sqrt

/**
 * Implements SensorEventListener so onResume can register the activity itself for magnetometer
 * updates, which onSensorChanged turns into radar tints.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Main radio player, built once in onCreate. Its media item is swapped for each station, and
     * it is released only in onDestroy.
     */
    private lateinit var player: ExoPlayer
    /**
     * Set up again by playRadio for every station. Its volume moves between 0.1 and 0.01 with the
     * radio's state.
     */
    private lateinit var whiteNoisePlayer: ExoPlayer
    /**
     * Position of the scan. In REVERSE it counts from the end of radioStations. The play button's
     * stop path resets it to 0.
     */
    var currentStationIndex = 0
    /**
     * Only reset, by stopRadio. The second stream chooses its stations at random.
     */
    private var currentStationIndexSecondStream = 0
    /**
     * Set by playRadio and cleared by stopRadio. The play button uses it to decide between
     * stopping and starting.
     */
    private var isPlaying = false
    /**
     * Loop condition of playRadioStations.
     */
    private var isPlayingRadioStations = false
    /**
     * Loop condition of playSecondRadioStations and the state the second-stream switch toggles.
     * stopRadio clears it as well.
     */
    private var isPlayingSecondRadio = false
    /**
     * Station stream URLs, filled by the JSON loading path. Both scan loops index into it, so it
     * must be non-empty before a scan starts.
     */
    lateinit var radioStations: MutableList<String>
    private lateinit var sensorManager: SensorManager
    /**
     * Null when the device reports no magnetic field sensor.
     */
    private var magnetometer: Sensor? = null
    private lateinit var playButton: ImageButton
    private val random = Random()
    /**
     * Schedules the image fades and the glow timeout. stopAnimation removes the fade runnables
     * from it.
     */
    private val handler = Handler()
    /**
     * Holds the delayed player stops for both streams. stopRadio and turning the second stream off
     * clear all of its callbacks at once, so the main player's pending stop is removed too.
     */
    private val handlerDuration = Handler()
    /**
     * Kept so that stopAnimation and scheduleNextFadeIn can remove the exact runnable that was
     * posted.
     */
    private var fadeInRunnable: Runnable? = null
    private var fadeOutRunnable: Runnable? = null
    private lateinit var fadingImageView: ImageView
    private lateinit var btnIncrease: ImageButton
    private lateinit var btnDecrease: ImageButton
    private lateinit var lightBulb: ImageView
    private lateinit var lightBulb1: ImageView
    private lateinit var lightBulb2: ImageView
    private lateinit var lightBulb3: ImageView
    private lateinit var lottieAnimation: LottieAnimationView

    private lateinit var switchFrequency: SwitchCompat
    private lateinit var animation: Animation
    private var isGhostFrequencyPlaying = false
    private lateinit var ghostFrequencyPlayer: ExoPlayer// Separate player for background audio
    /**
     * Bounds for getRandomFadeDelay, which returns only values from 5000 through 9999.
     */
    private val fadeDelayRange = 5000L..10000L // Random delay for fading images
    /**
     * Written only by the two search switches and read afresh on every pass of the scan loop, so a
     * change applies from the next station.
     */
    private var scanningMode = ScanningMode.SEQUENTIAL // Default mode

    /**
     * Pool for fadeInRandomImage. That method checks for an empty array, so removing every entry
     * disables only the images and leaves the radar spin running.
     */
    private val imageResources = arrayOf(
        R.drawable.hand,
        R.drawable.hand1,
        R.drawable.hand2,
        R.drawable.hand3
    )
    private lateinit var switchReverbEcho: SwitchCompat
    private lateinit var switchRandomSearch: SwitchCompat
    private lateinit var switchReverseSearch: SwitchCompat
    private lateinit var switchSecondStream: SwitchCompat
    private lateinit var progressBarSpeed: SeekBar
    /**
     * Time per station in ms. It serves as the loop delay and as the delay before each scheduled
     * stop. From the default 2250, the 25 ms steps go down to 500 and stop there, because the
     * check is 500 > 500.
     */
    private var radioStationDuration = 2250L


    /**
     * Nullable and only used through safe calls, so vibrateDevice still vibrates if the view is
     * absent.
     */
    private var glowingEdgeView: GlowingEdgeView? = null

    /**
     * The live reverb effect. It is stored at the end of applyReverbAndPlaybackSpeed and set to
     * null by removeReverbEffect after the effect is released.
     */
    private var environmentalReverb: EnvironmentalReverb? = null
    private var reverbJob: Job? = null
    /**
     * Separate from lifecycleScope and cancelled explicitly in onDestroy. The SupervisorJob keeps
     * one failed reverb launch from cancelling the scope for later ones.
     */
    private val reverbScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var imgviewEmf: ImageView
    private lateinit var imgviewEmf2: ImageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var adManager: AdManager
    private lateinit var adViewBannerMainActivity: AdView
    /**
     * Built on demand by playRadioWithoutWhiteNoise and set to null whenever it is released, so
     * null means no second-stream player exists.
     */
    private var secondPlayer: ExoPlayer? = null
    /**
     * Remembered so that the next station's listener replaces this one instead of stacking another
     * on the same player.
     */
    private var radioListener: Player.Listener? = null
    private var secondRadioListener: Player.Listener? = null
    /**
     * Jobs of the two scan loops, cancelled by stopRadio.
     */
    private var radioStationsJob: Job? = null
    private var secondRadioJob: Job? = null
    private lateinit var btnSettings: ImageButton

    private lateinit var btnContinentChooser: ImageButton
    private lateinit var tvSelectedContinent: TextView
    /**
     * Mirrors switchReverbEcho after each click on it.
     */
    private var reverbChecked: Boolean = false
    private lateinit var linearLayout: ConstraintLayout
    /**
     * Starts false, so the first tap on the settings button shows linearLayout.
     */
    private var isExpanded = false
    /**
     * Raw JSON resource of the current station list. It is loaded at startup and replaced through
     * the continent dialog.
     */
    private var currentResourceId: Int = R.raw.default_stations

    /**
     * Builds the three long-lived players and the empty station list before binding views and
     * listeners. The station load is started last and finishes asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Forces the dark theme for the app, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // Keeps the display on while this window is shown, so a listening session is not cut off
        // by the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        // Asks only for the listed permissions that are not yet granted. Startup goes on without
        // waiting for the answer.
        requestPermissions(this)

        adManager = AdManager(this)
        adViewBannerMainActivity = findViewById(R.id.adViewBannerMainActivity)
        adManager.setupBannerAd(adViewBannerMainActivity)
        // Starts empty. loadStationsFromJson fills it later from a background coroutine.
        radioStations = ArrayList()
        player = ExoPlayer.Builder(this).build()
        whiteNoisePlayer = ExoPlayer.Builder(this).build()
        ghostFrequencyPlayer = ExoPlayer.Builder(this).build()
        initializeUI()
        setupClickListeners()
        // Loads the default list, because currentResourceId starts at default_stations.
        loadStationsFromJson(currentResourceId)
    }

    /**
     * Binds every view field and sets up the drawer. It must run before setupClickListeners, which
     * reads these lateinit fields.
     */
    private fun initializeUI() {
        playButton = findViewById(R.id.playButton)
        btnIncrease = findViewById(R.id.btnIncrease)
        btnDecrease = findViewById(R.id.btnDecrease)
        lightBulb = findViewById(R.id.ivLightbulb)
        lightBulb1 = findViewById(R.id.ivLightbulb2)
        lightBulb2 = findViewById(R.id.ivLightbulb3)
        lightBulb3 = findViewById(R.id.ivLightbulb4)
        lottieAnimation = findViewById(R.id.animationView)
        switchFrequency = findViewById(R.id.switchFrequency)
        animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        fadingImageView = findViewById(R.id.fadingImageView)
        switchReverseSearch = findViewById(R.id.switchReverseSearch)
        switchRandomSearch = findViewById(R.id.switchRandomSearch)
        switchReverbEcho = findViewById(R.id.switchReverbEcho)
        progressBarSpeed = findViewById(R.id.progressBarSpeed)
        imgviewEmf = findViewById(R.id.imgviewEmf)
        imgviewEmf2 = findViewById(R.id.imgviewEmf2)
        switchSecondStream = findViewById(R.id.switchSecondStream)
        glowingEdgeView = findViewById(R.id.glowingEdgeView)
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        // The bar maps 1:1 to radioStationDuration in ms. Any duration above 10000 shows as a full
        // bar, because the SeekBar clamps to its max.
        progressBarSpeed.max = 10000
        btnSettings = findViewById(R.id.btnSettings)
        linearLayout = findViewById(R.id.linearLayout)
        btnContinentChooser = findViewById(R.id.btnContinentChooser)
        tvSelectedContinent = findViewById(R.id.tvSelectedContinent)

        val btnMenu = findViewById<ImageButton>(R.id.btnMenu)
        btnMenu.setOnClickListener {
            drawerLayout.openDrawer(navigationView)
        }

        // The lambda returns true for handled items and false for any other id.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.about_us -> {
                    val intent = Intent(this, AboutUsActivity::class.java)
                    startActivity(intent)
                }

                R.id.email -> {
                    // Create an intent to send an email
                    val intent = Intent(Intent.ACTION_SEND)
                    // With ACTION_SEND and a plain-text type, any app that accepts shared text can
                    // handle the intent, not only mail clients.
                    intent.type = "text/plain"
                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf("feedback@mail.example")
                    )
                    intent.putExtra(Intent.EXTRA_SUBJECT, "GhostBox App Feedback")
                    intent.putExtra(Intent.EXTRA_TEXT, "This is the body of the email.")

                    // Verify that there is an app that can handle this intent
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        // Show a message to the user
                        Toast.makeText(this, "No email app found.", Toast.LENGTH_SHORT).show()
                    }
                }

                // The drawer is closed first so that the prompts point at views on the visible
                // main screen.
                R.id.help -> {
                    drawerLayout.closeDrawer(navigationView)
                    // Same ten targets, in the same order, as the first-run tutorial in
                    // setupClickListeners. Change both lists together.
                    showTapTargetSequence(
                        Triple(
                            switchReverbEcho,
                            "Reverb and Echo Effects",
                            "Apply Audio effects(This can be resource intensive for some devices, its recommended to only have one radio stream playing when using this."
                        ),
                        Triple(
                            switchReverseSearch,
                            "Reverse Search",
                            "Scans from the end of the internet radio station list to the front."
                        ),
                        Triple(
                            switchRandomSearch,
                            "Random Search",
                            "Scans randomly through the internet radio station list."
                        ),
                        Triple(switchSecondStream, "Second Radio", "Opens a second radio stream."),
                        Triple(
                            switchFrequency,
                            "18.98hz(Ghost Frequency)",
                            "Plays the 18.98 frequency, be warned it has been reported that people feel anxious when this is on. The sound has been enhanced but normally one won't hear the frequency. "
                        ),
                        Triple(
                            imgviewEmf,
                            "Electro Magnetic Field Detectors",
                            "Detects Electro Magnetic Fields near the device, the radar change color based on how intense the emf field is(If the device is held near electronics the readings will spike)."
                        ),
                        Triple(
                            progressBarSpeed,
                            "Time On Station",
                            "Represents time spent on radio station before moving to the next one."
                        ),
                        Triple(
                            playButton,
                            "Start",
                            "Starts the Ghost Box. You will need to be connected to the internet for this to work, as it connects to internet radio stations."
                        ),
                        Triple(btnIncrease, "Increase Time On Station", "Increase time spent on station."),
                        Triple(btnDecrease, "Decrease Time On Station", "Decrease time spent on station.")

                    )
                }

                R.id.rate -> {
                    // Open Play Store app page for rating
                    val playStoreUri =
                        Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")
                    val intent = Intent(Intent.ACTION_VIEW, playStoreUri)
                    startActivity(intent)
                }

                R.id.otherApps -> {
                    // Open Play Store for developer's other apps
                    val developerUri =
                        Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")
                    val intent = Intent(Intent.ACTION_VIEW, developerUri)
                    startActivity(intent)
                }

                else -> return@setNavigationItemSelectedListener false
            }
            true
        }

        // Access the version TextView from the header
        val headerView = navigationView.getHeaderView(0)
        val versionTextView = headerView.findViewById<TextView>(R.id.versionTextView)
        // Fills the app_version format string with the name that getAppVersionName reads from the
        // package manager.
        versionTextView.text = getString(R.string.app_version, getAppVersionName(this))


    }

    /**
     * Runs the first-run onboarding once, looks up the magnetometer, then attaches every control's
     * listener. All listeners run on the main thread and share the playback flags. Most toggles
     * decide from those flags rather than from their switch state; the reverb switch is the
     * exception.
     */
    private fun setupClickListeners() {
        // The flag is cleared before the tutorial is shown, so leaving partway through does not
        // replay it on the next start.
        if (AppPreferencesManager.isFirstRun(this)) {
            // Show the tutorial
            AppPreferencesManager.setFirstRun(this, false)

            showTapTargetSequence(
                Triple(
                    switchReverbEcho,
                    "Reverb and Echo Effects",
                    "Apply Audio effects(This can be resource intensive for some devices, its recommended to only have one radio stream playing when using this."
                ),
                Triple(
                    switchReverseSearch,
                    "Reverse Search",
                    "Scans from the end of the internet radio station list to the front."
                ),
                Triple(
                    switchRandomSearch,
                    "Random Search",
                    "Scans randomly through the internet radio station list."
                ),
                Triple(switchSecondStream, "Second Radio", "Opens a second radio stream."),
                Triple(
                    switchFrequency,
                    "18.98hz(Ghost Frequency)",
                    "Plays the 18.98 frequency, be warned it has been reported that people feel anxious when this is on. The sound has been enhanced but normally one won't hear the frequency. "
                ),
                Triple(
                    imgviewEmf,
                    "Electro Magnetic Field Detectors",
                    "Detects Electro Magnetic Fields near the device, the radar change color based on how intense the emf field is(If the device is held near electronics the readings will spike)."
                ),
                Triple(
                    progressBarSpeed,
                    "Time On Station",
                    "Represents time spent on radio station before moving to the next one."
                ),
                Triple(
                    playButton,
                    "Start",
                    "Starts the Ghost Box. You will need to be connected to the internet for this to work, as it connects to internet radio stations."
                ),
                Triple(btnIncrease, "Increase Time On Station", "Increase time spent on station."),
                Triple(btnDecrease, "Decrease Time On Station", "Decrease time spent on station.")

            )
            // Open the About Us screen
            val onboardingIntent = Intent(this, AboutUsActivity::class.java)
            // Opened only on the first run, right after the first prompt is shown.
            startActivity(onboardingIntent)
        }




        // A null sensor and a thrown exception both end in the same toast, and magnetometer stays
        // null.
        try {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

            if (magnetometer == null) {
                Toast.makeText(this, "No Magno Sensor Found", Toast.LENGTH_LONG).show()
            }

        } catch (e: Exception) {
            Toast.makeText(this, "No Magno Sensor Found", Toast.LENGTH_LONG).show()
        }





        // Toggles on isPlaying. The stop path tears playback down, shows an interstitial, unchecks
        // every option switch and rewinds the scan index. The start path enables the second-stream
        // switch and launches the scan on the main thread.
        playButton.setOnClickListener {




            // Runs on every tap, stops included. On a stop tap, the fade and spin started here are
            // cancelled right afterwards by stopRadio and stopAnimation.
            fadeInRandomImage()
            try {

                if (isPlaying) {

                    stopRadio()
                    stopAnimation()
                    adManager.showInterstitialAd(this)
                    switchSecondStream.isEnabled = false
                    // Setting isChecked in code does not fire click listeners, so the reverb
                    // effect is removed by the explicit call that follows.
                    switchReverbEcho.isChecked = false
                    cancelReverbAndPlaybackSpeed()
                    switchFrequency.isChecked = false
                    // These two switches use checked-change listeners, which do fire here, and
                    // unchecking them sets scanningMode back to SEQUENTIAL.
                    switchRandomSearch.isChecked = false
                    switchSecondStream.isChecked = false
                    switchReverseSearch.isChecked = false
                    currentStationIndex = 0
                    if (scanningMode == ScanningMode.RANDOM) {
                        if (radioStations.isNotEmpty()) {
                            currentStationIndex = random.nextInt(radioStations.size)
                        }
                    }
                } else {
                    switchSecondStream.isEnabled = true
                    // Launched in lifecycleScope, so the job also ends when the activity is
                    // destroyed. stopRadio cancels it earlier through radioStationsJob.
                    radioStationsJob = lifecycleScope.launch(Dispatchers.Main) {
                        playRadioStationsOnClick()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (isPlaying) {
                    stopRadio()
                    stopAnimation()
                    switchSecondStream.isEnabled = false
                    switchReverbEcho.isChecked = false
                    cancelReverbAndPlaybackSpeed()
                    switchFrequency.isChecked = false
                    switchRandomSearch.isChecked = false
                    switchSecondStream.isChecked = false
                    switchReverseSearch.isChecked = false
                    switchReverseSearch.isChecked = false
                    currentStationIndex = 0
                    if (scanningMode == ScanningMode.RANDOM) {
                        if (radioStations.isNotEmpty()) {
                            currentStationIndex = random.nextInt(radioStations.size)
                        }
                    }

                } else {
                    radioStationsJob = lifecycleScope.launch(Dispatchers.Main) {
                        playRadioStationsOnClickFallback()
                    }
                }
            }
        }
        // Each tap moves the duration by 25 ms and shows it on the bar. The running loop uses the
        // new value at its next delay.
        btnIncrease.setOnClickListener { increaseRadioStationDuration() }
        btnDecrease.setOnClickListener { decreaseRadioStationDuration() }

        // Decides from isGhostFrequencyPlaying rather than from the switch state. stopRadio resets
        // both the flag and the switch together.
        switchFrequency.setOnClickListener {
            if (isGhostFrequencyPlaying) {
                stopGhostFrequency()

            } else {
                startGhostFrequency()
            }
        }
        switchReverseSearch.setOnCheckedChangeListener { _, isChecked ->
            // Keeps the two search switches from both being checked. Unchecking the other one runs
            // its listener too, which sets scanningMode, so this switch sets it afterwards.
            if (isChecked) switchRandomSearch.isChecked = false
            scanningMode = if (isChecked) {
                ScanningMode.REVERSE
            } else {
                ScanningMode.SEQUENTIAL
            }
        }
        // Handle toggling between modes
        switchRandomSearch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) switchReverseSearch.isChecked = false
            scanningMode = if (isChecked) {
                ScanningMode.RANDOM
            } else {
                ScanningMode.SEQUENTIAL
            }
        }

        // Turning the stream off releases the player and sets it to null, so the next start builds
        // a fresh one. It also cancels the loop and clears every pending handlerDuration callback.
        // Turning it on sets the flag before launching, so a quick second tap takes the off
        // branch.
        switchSecondStream.setOnClickListener {


            if (isPlayingSecondRadio) {
                secondPlayer?.stop()
                secondPlayer?.clearMediaItems()
                secondPlayer?.release()
                secondPlayer = null
                lightBulbDisconnected()
                isPlayingSecondRadio = false
                secondRadioJob?.cancel()
                handlerDuration.removeCallbacksAndMessages(null)
            } else {
                isPlayingSecondRadio = true
                lightBulbConnecting()
                secondRadioJob = lifecycleScope.launch(Dispatchers.Main) {
                    playSecondRadioStationsOnClick()

                }
            }

        }
        // reverbChecked just copies the switch. When on, a fresh reverb is built and any earlier
        // one is removed first. When off, the effect is removed and both speeds return to 1.0.
        switchReverbEcho.setOnClickListener {

            if (switchReverbEcho.isChecked) {
                reverbChecked = true
            }
            if (!switchReverbEcho.isChecked) {
                reverbChecked = false
            }

            if (reverbChecked) {
                applyReverbAndPlaybackSpeed()
            }
            if (!reverbChecked) {
                cancelReverbAndPlaybackSpeed()
            }
        }

        // Toggle visibility of the container on button click
        btnSettings.setOnClickListener {
            // Begin the transition
            TransitionManager.beginDelayedTransition(linearLayout.parent as ViewGroup)

            // Toggle expanded state
            isExpanded = !isExpanded

            // Show or hide the views based on the expanded state
            val visibility = if (isExpanded) View.VISIBLE else View.GONE
            // GONE, rather than INVISIBLE, lets the layout reclaim the space, and the delayed
            // transition on the parent animates that change.
            linearLayout.visibility = visibility
        }

        btnContinentChooser.setOnClickListener {
            showContinentSelectionDialog()
        }
    }

    /**
     * Shows seven choices. Tapping one records its raw resource in currentResourceId, shows the
     * name and reloads radioStations. For example, tapping index 2 gives "North America" and
     * R.raw.north_america. The array and the map use the same labels, so the default_stations
     * fallback applies only if a label is changed in one and not the other.
     */
    private fun showContinentSelectionDialog() {
        val continents = arrayOf(
            "Africa",
            "Asia",
            "North America",
            "South America",
            "Oceania",
            "Europe",
            "Default"
        )

        val continentResources = mapOf(
            "Africa" to R.raw.africa,
            "Asia" to R.raw.asia,
            "North America" to R.raw.north_america,
            "South America" to R.raw.south_america,
            "Oceania" to R.raw.oceania,
            "Europe" to R.raw.europe,
            "Default" to R.raw.default_stations
        )

        AlertDialog.Builder(this)
            .setTitle("Choose a Continent")
            .setItems(continents) { _, which ->
                val selectedContinent = continents[which]
                currentResourceId = continentResources[selectedContinent] ?: R.raw.default_stations
                tvSelectedContinent.text = selectedContinent

                // Load stations for selected continent
                loadStationsFromJson(currentResourceId)
            }
            .show()
    }

    /**
     * Reads the whole raw resource as text on the IO dispatcher and parses it with Gson as a JSON
     * array of strings. It then switches to the main thread to pass the list to
     * loadStationsFromJsonCoroutine. A parse error is not caught in this method.
     */
    private fun loadStationsFromJson(resourceId:Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            val json = applicationContext.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
            // The anonymous TypeToken subclass keeps the generic List<String> type, which Gson
            // needs in order to build a typed list.
            val type = object : TypeToken<List<String>>() {}.type
            val list: List<String> = Gson().fromJson(json, type)

            withContext(Dispatchers.Main) {
                loadStationsFromJsonCoroutine(list)
            }
        }
    }

    /**
     * Read by playRadioStations to choose how the scan index maps to a station.
     */
    private enum class ScanningMode {
        SEQUENTIAL,
        REVERSE,
        RANDOM
    }


    /**
     * Returns the version name from the package manager. When the package lookup throws
     * NameNotFoundException, it returns an empty string instead.
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }


    /**
     * Shows targets one at a time. When a prompt's listener reports STATE_DISMISSED, this is called
     * again with the remaining targets, and an empty list ends the sequence.
     */
    private fun showTapTargetSequence(vararg targets: Triple<View, String, String>) {
        if (targets.isEmpty()) {
            return
        }

        val (view, primaryText, secondaryText) = targets[0]

        // Each prompt's dismissal calls this method again with copyOfRange(1, size). For example,
        // with ten targets, the tenth dismissal passes copyOfRange(1, 1), which is empty, so the
        // next call returns at once.
        MaterialTapTargetPrompt.Builder(this)
            .setTarget(view)
            .setPrimaryText(primaryText)
            .setSecondaryText(secondaryText)
            .setCaptureTouchEventOnFocal(true)
            .setAutoDismiss(true)
            .setBackgroundColour(Color.parseColor("#157985"))
            .setFocalColour(Color.parseColor("#FFFFFFFF"))
            .setPromptStateChangeListener { _, state ->
                if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    // Show the next tap target in the sequence
                    showTapTargetSequence(*targets.copyOfRange(1, targets.size))
                }
            }
            .show()
    }


    /**
     * Builds an android.resource URI for the bundled noise track and replaces whiteNoisePlayer's
     * media with it. It then prepares and plays at volume 0.1. playRadio calls this for every
     * station, and the STATE_READY listener later lowers the volume to 0.01.
     */
    private fun initializeWhiteNoisePlayer() {
        val whiteNoiseUri = Uri.parse("android.resource://${packageName}/${R.raw.whitenoise}")

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
        val mediaSourceWhiteNoise = mediaSourceFactory.createMediaSource(MediaItem.fromUri(whiteNoiseUri))

        whiteNoisePlayer.setMediaSource(mediaSourceWhiteNoise)
        whiteNoisePlayer.prepare()
        whiteNoisePlayer.play()
        setWhiteNoiseVolume(0.1f) // Set initial white noise volume
    }

    /**
     * Same resource-URI setup, for the tone, on the long-lived ghostFrequencyPlayer. Each start
     * rebuilds the media source, because stopGhostFrequency and stopRadio leave the player
     * stopped.
     */
    private fun initializeGhostFrequencyPlayer() {
        val ghostFrequencyUri = Uri.parse("android.resource://${packageName}/${R.raw.ghostfrequency}")


        val mediaSourceFactory = DefaultMediaSourceFactory(this)
        val mediaSourceGhostFrequency = mediaSourceFactory.createMediaSource(MediaItem.fromUri(
            ghostFrequencyUri))

        ghostFrequencyPlayer.setMediaSource(mediaSourceGhostFrequency)
        ghostFrequencyPlayer.prepare()
        ghostFrequencyPlayer.play()
    }

    /**
     * Example: from 525 one tap gives 500. Further taps change nothing, because the check requires
     * strictly more than 500.
     */
    private fun decreaseRadioStationDuration() {
        if (radioStationDuration > 500) {
            radioStationDuration -= 25
            updateProgressBar(radioStationDuration)
        }
    }


    /**
     * Has no upper bound. Past 10000 the bar stays full while the duration keeps growing.
     */
    private fun increaseRadioStationDuration() {
        radioStationDuration += 25
        updateProgressBar(radioStationDuration)
    }

    /**
     * Runs on the main thread until stopRadio clears isPlayingRadioStations and cancels the loop in
     * its delay, so it plays no other station after a stop.
     */
    suspend fun playRadioStations() {
        // Set here, so calling this method is enough to enable the loop. stopRadio clears it.
        isPlayingRadioStations = true
        while (isPlayingRadioStations) {
            // REVERSE mirrors the index: with 5 stations, index 4 plays radioStations[0]. RANDOM
            // draws a fresh index and does not use currentStationIndex. All three branches need a
            // non-empty list.
            val currentStation = when (scanningMode) {
                ScanningMode.SEQUENTIAL -> radioStations[currentStationIndex]
                ScanningMode.REVERSE -> radioStations[radioStations.size - currentStationIndex - 1]
                ScanningMode.RANDOM -> radioStations[Random().nextInt(radioStations.size)]
            }

            playRadio(currentStation)

            when (scanningMode) {
                ScanningMode.SEQUENTIAL -> currentStationIndex = (currentStationIndex + 1) % radioStations.size
                // The index counts from the end here, so it steps forward: with 5 stations, index 0
                // (station 4) becomes 1 (station 3).
                ScanningMode.REVERSE -> currentStationIndex = (currentStationIndex + 1) % radioStations.size
                // In RANDOM mode the counter still advances, so switching back to SEQUENTIAL
                // continues from wherever the counter has reached.
                ScanningMode.RANDOM -> currentStationIndex = (currentStationIndex + 1) % radioStations.size
            }

            // The station keeps playing during this wait. The delay reads radioStationDuration
            // when it starts, so a button change applies from the next station. The bar update
            // afterwards just shows the current value again.
            delay(radioStationDuration)
            updateProgressBar(radioStationDuration)
        }
    }


    /**
     * Starts one station. It sets isPlaying, sets up the noise track again, shows the animation
     * and the running icon, and loads the URL into player. Any exception is only printed, so the
     * loop moves on to the next station.
     */
    private fun playRadio(serverUrl: String) {
        isPlaying = true
        try {
            initializeWhiteNoisePlayer()
            playLottieAnimation()
            playButton.setImageResource(R.drawable.baseline_power_settings_new_24)
            val mediaItem = MediaItem.Builder()
                .setUri(serverUrl)
                .setMimeType(MimeTypes.AUDIO_UNKNOWN)
                .build()
            player.setMediaItem(mediaItem)
            // The bulbs show connecting until the listener below sees STATE_READY.
            lightBulbConnecting()
            player.prepare()
            player.play()

            // Listener to handle playback state changes. It replaces the previous station's one.
            radioListener?.let { player.removeListener(it) }
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        // When ready, the bulbs show connected, the noise drops from 0.1 to 0.01
                        // and the radio goes to full volume. A stop is queued on handlerDuration
                        // radioStationDuration later, about when the loop moves on.
                        Player.STATE_READY -> {
                            lightBulbConnected()
                            setWhiteNoiseVolume(0.01f)
                            setRadioVolume(1.0f)
                            handlerDuration.postDelayed({
                                player.stop()
                            }, radioStationDuration)
                        }

                        // Applies to streams that finish on their own: bulbs off, noise back to
                        // 0.1, and the radio muted until the next STATE_READY sets it to 1.0.
                        Player.STATE_ENDED -> {
                            lightBulbDisconnected()
                            setWhiteNoiseVolume(0.1f)
                            setRadioVolume(0f)
                        }
                    }
                }
            }.also { radioListener = it })




        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Builds secondPlayer with an explicit track selector, load control and media source factory.
     * Passing true to setAudioAttributes hands audio focus handling to the player, unlike the main
     * player, which is built with defaults.
     */
    private fun initializeSecondPlayer() {

        val trackSelector = DefaultTrackSelector(this)
        val loadControl = DefaultLoadControl()


        secondPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this))
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        secondPlayer?.setAudioAttributes(AudioAttributes.DEFAULT, true)
    }

    /**
     * Loops while isPlayingSecondRadio is set and plays a random station each
     * radioStationDuration. radioStations.random() picks independently of the main scan and throws
     * on an empty list. Each pass also posts a stop on handlerDuration, one duration later.
     */
    suspend fun playSecondRadioStations() {
        isPlayingSecondRadio = true
        while (isPlayingSecondRadio) {
            playRadioWithoutWhiteNoise(radioStations.random())


            delay(radioStationDuration)

            handlerDuration.postDelayed({
                stopSecondPlayerPlayback()
            }, radioStationDuration)
        }
    }


    /**
     * Creates secondPlayer on first use, swaps in the new station, starts it and replaces the
     * previous listener. The listener sets the shared noise volume, the main radio volume and the
     * bulbs, so both streams drive the same indicators.
     */
    private fun playRadioWithoutWhiteNoise(serverUrl: String) {
        try {
            if (secondPlayer == null) {
                initializeSecondPlayer()
            }
            val mediaItem = MediaItem.fromUri(serverUrl)
            secondPlayer?.setMediaItem(mediaItem)
            secondPlayer?.prepare()
            secondPlayer?.play()

            secondRadioListener?.let { secondPlayer?.removeListener(it) }
            secondPlayer?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            lightBulbConnected()
                            setRadioVolume(1.0f)
                            setWhiteNoiseVolume(0.01f)
                            // The stop runs two durations after ready: the outer post waits one
                            // duration and then queues the inner one. For example, at 2250 the
                            // player stops about 4500 ms after STATE_READY.
                            handlerDuration.postDelayed({
                                handlerDuration.postDelayed({
                                    secondPlayer?.stop()
                                }, radioStationDuration)
                            }, radioStationDuration)
                        }

                        Player.STATE_ENDED -> {
                            lightBulbDisconnected()
                            setWhiteNoiseVolume(0.1f)
                        }

                        // Buffering and idle both count as connecting. A stop drops the player to
                        // idle, so the bulbs turn back to connecting.
                        Player.STATE_BUFFERING, Player.STATE_IDLE -> {
                            lightBulbConnecting()
                        }
                    }
                }
            }.also { secondRadioListener = it })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the main thread in reverbScope. It removes any earlier reverb and creates an
     * EnvironmentalReverb with priority 1 on the main player's audio session. It then attaches the
     * reverb by id as an aux effect to the main player and to any current second player, and slows
     * both. The effect is stored only after all of this, and a second player built later starts
     * without the effect or the speed change.
     */
    private fun applyReverbAndPlaybackSpeed() {
        reverbJob = reverbScope.launch(Dispatchers.Main) {
            removeReverbEffect() // Ensure no existing reverb effect is active

            val audioSession = player.audioSessionId
            // Levels are in millibels and times in ms. Density, diffusion and the HF ratio are in
            // thousandths, so 1000 there means full density, full diffusion and a ratio of 1.0,
            // and a reverbLevel of 2000 is +20 dB.
            val environmentalReverb = EnvironmentalReverb(1, audioSession).apply {
                reverbLevel = 2000
                reverbDelay = 5

                // Other reverb parameters
                roomLevel = -1000
                decayHFRatio = 1000
                decayTime = 10000
                density = 1000
                diffusion = 1000

                setEnabled(true)
            }

            // A send level of 1.0 sends each player's full signal into the effect.
            val reverbAuxEffectInfo = AuxEffectInfo(environmentalReverb.id, 1.0f)

            // Apply the reverb to both players
            player.setAuxEffectInfo(reverbAuxEffectInfo)
            secondPlayer?.setAuxEffectInfo(reverbAuxEffectInfo)

            // Set playback speed for both players
            secondPlayer?.setPlaybackSpeed(0.41f)
            // At 0.41 speed, one second of stream audio takes about 2.44 seconds to play.
            player.setPlaybackSpeed(0.41f)

            this@MainActivity.environmentalReverb = environmentalReverb
        }
    }



    /**
     * Disables, detaches and releases the stored effect, then forgets it. With no effect stored,
     * it only sets the field to null, so a second call does nothing more.
     */
    private fun removeReverbEffect() {
        environmentalReverb?.apply {
            enabled = false
            // NO_AUX_EFFECT_ID with level 0 detaches the aux effect from the players before the
            // native effect is released.
            val reverbAuxEffectInfo = AuxEffectInfo(AuxEffectInfo.NO_AUX_EFFECT_ID, 0.0f)
            player.setAuxEffectInfo(reverbAuxEffectInfo)
            secondPlayer?.setAuxEffectInfo(reverbAuxEffectInfo)
            release()
        }
        environmentalReverb = null
    }

    /**
     * The pending reverb launch is cancelled first, so it cannot store a new effect after the
     * removal. The effect is then removed and both speeds are reset to 1.0.
     */
    private fun cancelReverbAndPlaybackSpeed() {
        reverbJob?.cancel() // Cancel the reverb job if running
        removeReverbEffect() // Ensure reverb is removed
        player.setPlaybackSpeed(1.0f)
        secondPlayer?.setPlaybackSpeed(1.0f)
    }

    private fun stopSecondPlayerPlayback() {
        secondPlayer?.stop()
    }

    private fun setWhiteNoiseVolume(volume: Float) {
        whiteNoisePlayer.volume = volume
    }

    /**
     * Changes only the main player's volume. The second player's volume is not set anywhere in
     * this class.
     */
    private fun setRadioVolume(volume: Float) {
        player.volume = volume
    }

    /**
     * Clears the playing flags, cancels both scan jobs and unchecks the second-stream switch. It
     * stops and clears the main and noise players, releases the second player and clears
     * handlerDuration's pending stops. It also resets the button icon and hides the animation and
     * the image. The main, noise and tone players are kept for reuse; only onDestroy releases
     * them.
     */
    private fun stopRadio() {
        stopAnimation()

        isPlaying = false
        isPlayingRadioStations = false
        // Ends the second stream's loop too, so it builds no new player after this stop. The loops
        // are cancelled in their delay, so a quick restart does not run two of either.
        isPlayingSecondRadio = false
        radioStationsJob?.cancel()
        secondRadioJob?.cancel()
        // Unchecking the switch in code does not fire its click listener.
        switchSecondStream.isChecked = false
        currentStationIndexSecondStream = 0

        // Stop and clear the main player
        player.apply {
            stop()
            clearMediaItems()
        }

        secondPlayer?.apply {
            stop()
            clearMediaItems()
            release()
        }
        secondPlayer = null
        stopSecondPlayerPlayback()

        // Stop and clear the white noise player
        whiteNoisePlayer.apply {
            stop()
            clearMediaItems()
        }


        stopRotationAnimation(imgviewEmf)
        stopRotationAnimation(imgviewEmf2)

        // Removes every pending delayed stop of both streams, so none of them fires into the next
        // session.
        handlerDuration.removeCallbacksAndMessages(null)

        // Update UI elements
        playButton.setImageResource(R.drawable.baseline_power_settings_new_24_on)
        lottieAnimation.visibility = View.GONE
        lottieAnimation.pauseAnimation()
        fadingImageView.visibility = View.GONE

        // Stop ghost frequency player if it is playing
        if (isGhostFrequencyPlaying) {
            ghostFrequencyPlayer.stop()
            ghostFrequencyPlayer.clearMediaItems()
            // Its switch is unchecked too, also on leaving the screen, so the next tap starts the
            // tone again.
            isGhostFrequencyPlaying = false
            switchFrequency.isChecked = false
        }
    }


    /**
     * Sets the flag before the media source is rebuilt and playback starts.
     */
    private fun startGhostFrequency() {
        isGhostFrequencyPlaying = true
        initializeGhostFrequencyPlayer()

    }

    /**
     * stop() leaves the media item in place, but the next start replaces it anyway.
     */
    private fun stopGhostFrequency() {
        isGhostFrequencyPlaying = false
        ghostFrequencyPlayer.stop()

    }

    /**
     * Gives a 200 ms one-shot vibration and lights the edge glow for the same 200 ms through
     * handler. VibrationEffect exists from API 26.
     */
    private fun vibrateDevice() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))

        glowingEdgeView?.startGlowing()
        handler.postDelayed({
            glowingEdgeView?.stopGlowing()
        }, 200)
    }

    /**
     * Registers for magnetometer updates at SENSOR_DELAY_NORMAL each time the screen returns. Any
     * exception is ignored, and the radar icons then stay untinted.
     */
    override fun onResume() {
        super.onResume()
        try {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL)
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * Leaving the screen stops all playback and animation, so nothing keeps playing behind another
     * screen. Unregistering matches the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
        stopRadio()
        stopRotationAnimation(imgviewEmf)
        stopRotationAnimation(imgviewEmf2)
        stopAnimation()


    }

    /**
     * Cancels reverbScope, runs the same teardown, then releases the three players built in
     * onCreate. After release, those players cannot be used again.
     */
    override fun onDestroy() {
        super.onDestroy()
        reverbScope.cancel() // Ensure coroutines are properly canceled

        stopRadio()
        player.release()
        whiteNoisePlayer.release()
        ghostFrequencyPlayer.release()


    }

    /**
     * Takes the length of the x, y, z field vector in microtesla, turns it into a tint and applies
     * one freshly loaded drawable to both radar views. For example, values (30, 40, 0) give 50,
     * which gives the colour rgb(255, 191, 0).
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            val xStrength = event.values[0]
            val yStrength = event.values[1]
            val zStrength = event.values[2]

            val strength = sqrt(xStrength * xStrength + yStrength * yStrength + zStrength * zStrength)
            val drawable =
                ResourcesCompat.getDrawable(resources, R.drawable.baseline_radar_24, null)
            val color = calculateColorFromMagneticFieldStrength(strength)

            drawable?.setTint(color)
            imgviewEmf.setImageDrawable(drawable)
            imgviewEmf2.setImageDrawable(drawable)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Linear map over 0 to 200: normalized = strength / 200 and green = 255 × (1 − normalized),
     * clamped to 0..255. Red stays 255 and blue 0, so weak fields show yellow and strong ones red.
     * For example, 300 gives 1.5 and green −127, which clamps to 0, so the result is pure red.
     */
    private fun calculateColorFromMagneticFieldStrength(strength: Float): Int {
        val maxStrength = 200f // Adjust this value according to your sensor's range
        val minStrength = 0f // Adjust this value according to your sensor's range

        val normalizedStrength = (strength - minStrength) / (maxStrength - minStrength)
        val red = 255 // Keep the red channel at maximum
        val green = (255 * (1 - normalizedStrength)).toInt().coerceIn(0, 255) // Decrease green channel with strength
        val blue = 0 // Keep the blue channel at minimum
        return Color.rgb(red, green, blue)
    }

    /**
     * Collects the listed permissions that are not yet granted and asks for them in one request
     * with code 0. Nothing is requested when all of them are granted.
     */
    private fun requestPermissions(activity: Activity) {
        val permissionsList = ArrayList<String>()
        val permissions = arrayOf(
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_MEDIA_LOCATION
        )

        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsList.add(permission)
            }
        }

        if (permissionsList.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsList.toTypedArray(), 0)
        }
    }

    /**
     * Shows and starts the animation. stopRadio hides and pauses it.
     */
    private fun playLottieAnimation() {
        lottieAnimation.apply {
            visibility = View.VISIBLE
            playAnimation()
            setRenderMode(RenderMode.HARDWARE)
        }
    }

    /**
     * Sets all four bulbs to the same image. Both streams call these three setters, so the bulbs
     * show whichever state changed last.
     */
    fun lightBulbConnected() {
        lightBulb.setImageResource(R.drawable.lightbulb_connected)
        lightBulb1.setImageResource(R.drawable.lightbulb_connected)
        lightBulb2.setImageResource(R.drawable.lightbulb_connected)
        lightBulb3.setImageResource(R.drawable.lightbulb_connected)
    }

    fun lightBulbConnecting() {
        lightBulb.setImageResource(R.drawable.lightbulb_connecting)
        lightBulb1.setImageResource(R.drawable.lightbulb_connecting)
        lightBulb2.setImageResource(R.drawable.lightbulb_connecting)
        lightBulb3.setImageResource(R.drawable.lightbulb_connecting)
    }

    fun lightBulbDisconnected() {
        lightBulb.setImageResource(R.drawable.lightbulb_none)
        lightBulb1.setImageResource(R.drawable.lightbulb_none)
        lightBulb2.setImageResource(R.drawable.lightbulb_none)
        lightBulb3.setImageResource(R.drawable.lightbulb_none)
    }

    /**
     * The SeekBar clamps values above its max of 10000.
     */
    private fun updateProgressBar(duration: Long) {
        progressBarSpeed.progress = duration.toInt()
    }

    private val fadeInDuration: Long = 1000 // Time to fade in each image
    private val fadeOutDuration: Long = 1000 // Time to fade out each image

    /**
     * Picks a random hand image, places it at a random margin, fades it in over 1 s, queues a
     * fade-out after 5 to 10 s and starts both radar spins. fadeOutImage then queues the next
     * fade-in, so one call starts a cycle that runs until stopAnimation.
     */
    private fun fadeInRandomImage() {
        // Ensure there are images to choose from
        if (imageResources.isNotEmpty()) {

            // Pick a random image
            val randomImageIndex = random.nextInt(imageResources.size)
            val randomImageResource = imageResources[randomImageIndex]

            fadingImageView.setImageResource(randomImageResource)

            // Get screen dimensions
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            // Calculate maximum possible positions for the image
            val maxX = screenWidth - fadingImageView.width
            val maxY = screenHeight - fadingImageView.height

            // Ensure layout parameters are set correctly
            val layoutParams = fadingImageView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // Ensure bounds for random nextInt calls
            try {
                // nextInt needs a positive bound, so the x bound is raised to at least 1. If the y
                // bound is 0 or less, the throw is caught and topMargin keeps its old value, while
                // leftMargin is already set.
                layoutParams.leftMargin = random.nextInt(maxX.coerceAtLeast(1))
                layoutParams.topMargin = random.nextInt(maxY).coerceAtLeast(0)
            } catch (e: IllegalArgumentException) {
                // Handle invalid bounds
            }

            fadingImageView.layoutParams = layoutParams

            // Set initial alpha to 0 to prepare for fading in
            fadingImageView.alpha = 0f
            fadingImageView.visibility = View.VISIBLE

            // Animate to fade in
            fadingImageView.animate()
                .alpha(1f)
                .setDuration(fadeInDuration)
                .withEndAction {
                    // Stored so that stopAnimation can remove it. The end action runs only when
                    // the fade-in completes, because a cancelled ViewPropertyAnimator skips
                    // withEndAction.
                    fadeOutRunnable = Runnable {
                        fadeOutImage()
                    }
                    handler.postDelayed(fadeOutRunnable!!, getRandomFadeDelay())
                }
                .start()

            // Tapping the visible image vibrates the device and flashes the edge glow.
            fadingImageView.setOnClickListener {
                vibrateDevice()
            }
        }

        startRotateClockwise(imgviewEmf)
        startRotateCounterclockwise(imgviewEmf2)
    }

    /**
     * Fades to transparent over 1 s, hides the view, then queues the next image.
     */
    private fun fadeOutImage() {
        fadingImageView.animate()
            .alpha(0f)
            .setDuration(fadeOutDuration)
            .withEndAction {
                fadingImageView.visibility = View.GONE
                scheduleNextFadeIn()
            }
            .start()


    }

    /**
     * Removes any fade-in that is still queued before posting a new one, so at most one fade-in
     * waits on the handler at a time.
     */
    private fun scheduleNextFadeIn() {
        val delay = getRandomFadeDelay()
        fadeInRunnable?.let { handler.removeCallbacks(it) }
        fadeInRunnable = Runnable {
            fadeInRandomImage()
        }
        handler.postDelayed(fadeInRunnable!!, delay)
    }

    /**
     * Rotates the view about its centre, one full turn every 2 s, until clearAnimation is called.
     */
    private fun startRotateClockwise(imageView: ImageView) {
        val rotate = RotateAnimation(
            0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation
                .RELATIVE_TO_SELF,
            0.5f
        )
        rotate.duration = 2000
        rotate.repeatCount = Animation.INFINITE
        imageView.startAnimation(rotate)
    }

    /**
     * Same as the clockwise spin but from 360 to 0, so it turns the other way.
     */
    private fun startRotateCounterclockwise(imageView: ImageView) {
        val rotate = RotateAnimation(
            360f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation
                .RELATIVE_TO_SELF,
            0.5f
        )
        rotate.duration = 2000
        rotate.repeatCount = Animation.INFINITE
        imageView.startAnimation(rotate)
    }

    private fun stopRotationAnimation(imageView: ImageView) {
        imageView.clearAnimation()

    }

    private fun stopAnimation() {
        // Cancels the queued fade-in and fade-out and the running fade, so no image comes back.
        fadeInRunnable?.let {
            handler.removeCallbacks(it)
        }
        fadeOutRunnable?.let {
            handler.removeCallbacks(it)
        }
        fadingImageView.animate().cancel()
        stopRotationAnimation(imgviewEmf2)
        stopRotationAnimation(imgviewEmf)
    }

    private fun getRandomFadeDelay(): Long {
        // 5000 plus nextInt(5000), which is 0 to 4999, gives 5000 to 9999 ms. The range's last
        // value, 10000, is never returned.
        return fadeDelayRange.first + random.nextInt(fadeDelayRange.last.toInt() - fadeDelayRange.first.toInt())
    }
}
