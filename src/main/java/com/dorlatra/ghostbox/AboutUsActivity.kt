/*
 * Shows one fixed screen: onCreate only inflates activity_about_us, whose label StartTest expects
 * to hold the about_text string.
 */
package com.dorlatra.ghostbox

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Says what the app is. It opens from the drawer's About us item and on the very first start.
 */
class AboutUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
    }
}
