/*
 * Loads ads through the Google Mobile Ads SDK for the activity it is built with. Construction
 * starts the first interstitial load, and every call to showInterstitialAd starts another, whether
 * or not an ad was ready, so at most one interstitial waits in interstitialAd.
 */
package com.dorlatra.ghostbox

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Requests the banner on the main screen and keeps one interstitial loaded, shown when the user
 * stops scanning.
 */
class AdManager(private val activity: Activity) {
    /**
     * Set only by a successful load and cleared on failure and after each show, so null means none
     * is ready.
     */
    private var interstitialAd: InterstitialAd? = null

    init {
        loadInterstitialAd()
    }

    fun setupBannerAd(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun loadInterstitialAd() {
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.d(TAG, "Interstitial ad failed to load: ${error.message}")
                    interstitialAd = null
                }
            })
    }

    /**
     * When none is ready it logs so, which RadioTest looks for after stop, and requests a fresh
     * load instead of showing.
     */
    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            Log.d(TAG, "Interstitial ad not ready")
            loadInterstitialAd()
            return
        }
        ad.show(activity)
        // Cleared before reloading so the ad just shown is never shown a second time.
        interstitialAd = null
        loadInterstitialAd()
    }

    private companion object {
        const val TAG = "AdManager"
        const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    }
}
