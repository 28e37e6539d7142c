/*
 * Shows a full-screen blocking page where Back closes the app's whole task instead of returning to
 * an earlier screen.
 */
package com.dortedor.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class RegionBlockedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_blocked)

        window.statusBarColor = Color.TRANSPARENT
        // Lets content draw behind the system bars, matching the transparent status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Finishes this activity and all activities below it in the task.
                finishAffinity()
            }
        })
    }
}
