/*
 * Shows the about screen from its layout. The back button is looked up as nullable, so a layout
 * without it is tolerated, and tapping it closes the activity with finish().
 */
package com.dortedor.app

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val ivLogo = findViewById<ImageView>(R.id.ivLogo)

        // Back Button
        findViewById<ImageView?>(R.id.back_button)?.setOnClickListener { finish() }

        // Logo click does nothing
        ivLogo.setOnClickListener {
        }
    }
}
