/*
 * Builds the settings screen: onCreate inflates the layout, wires the back button, then fills the
 * profile header, binds the toggle and link rows, and shows the current cache size. Toggle state
 * lives in two SharedPreferences files. Each switch gets its saved value before its listener is
 * attached, so setting the initial state writes nothing and shows no toast. Row clicks flip the
 * matching switch, which then runs the same listener as a direct tap. Cache sizing and cache
 * clearing share two recursive walkers over the app cache directory, and the size label is
 * recomputed after each clear.
 */
package com.dortedor.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.bumptech.glide.Glide
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper

import java.net.URLEncoder

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Lets content draw behind the system bars; the flag on the next line makes the window
        // paint the bar backgrounds itself.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        findViewById<android.widget.ImageView>(R.id.btn_back).setOnClickListener { finish() }
        
        // These run after setContentView because each one looks up views by id from the inflated
        // layout.
        loadUserProfile()
        setupListeners()
        updateCacheSize()
        
        // Fetch App Version dynamically
        try {
            // Flags 0 asks for no extra package details, since only versionName is read; any
            // failure leaves the version label as the layout defines it.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.tv_app_version).text = "v$version"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A guest profile is drawn at once when neither sign-in marker exists; otherwise the name,
     * plan and photo arrive later through the SubscriptionHelper callback.
     */
    private fun loadUserProfile() {
        val tvName   = findViewById<TextView>(R.id.tv_user_name)
        val tvStatus = findViewById<TextView>(R.id.tv_plan_status)
        val ivProfile= findViewById<android.widget.ImageView>(R.id.iv_profile)

        // Either id being present counts as signed in; the id values themselves are not used
        // further here.
        val customUid = SecurePrefsHelper.getCustomUserId(this)
        val savedUid = getSharedPreferences("omnix_prefs", MODE_PRIVATE).getString("saved_uid_tv", null)

        // Not signed in: show a guest profile with a generated avatar
        if (customUid == null && savedUid == null) {
            tvName.text = "Guest"
            tvStatus.text = "Free Plan"
            ivProfile.clearColorFilter()
            // URL-encoding keeps spaces and symbols from breaking the query string: a space
            // becomes '+' and '&' becomes '%26'.
            val encodedName = URLEncoder.encode("Guest", "UTF-8")
            val avatarUrl = "https://ui-avatars.com/api/?name=$encodedName&background=D4AF37&color=fff&size=256"
            // The placeholder shows while loading and the error drawable on failure; circleCrop
            // clips the result to a circle.
            Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_person)
                .error(R.drawable.ic_person)
                .circleCrop()
                .into(ivProfile)
            return
        }

        // The callback can arrive after the user has left this screen, hence the lifecycle check
        // inside it.
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                // Skip all UI work once the activity is finishing or destroyed; Glide.with rejects
                // a destroyed activity.
                if (isFinishing || isDestroyed) return

                // A missing or non-String name becomes "User", and the next assignment also maps
                // an empty string to "User", so the label is never blank.
                val name = userDetails["name"] as? String ?: "User"
                val photoUrl = userDetails["photoUrl"] as? String

                tvName.text = if (name.isNotEmpty()) name else "User"
                if (isPremium) {
                    tvStatus.text = "Premium Member"
                    tvStatus.setTextColor(Color.parseColor("#FFD700"))
                } else {
                    tvStatus.text = "Free Plan"
                    tvStatus.setTextColor(Color.parseColor("#A0A0A0"))
                }
                // Clears any tint so the loaded photo or avatar shows in its own colors.
                ivProfile.clearColorFilter()

                // Fall back to a generated avatar when no photo is available
                val loadUrl = if (!photoUrl.isNullOrEmpty()) {
                    photoUrl
                } else {
                    val encodedName = URLEncoder.encode(if (name.isNotEmpty()) name else "User", "UTF-8")
                    "https://ui-avatars.com/api/?name=$encodedName&background=D4AF37&color=fff&size=256"
                }
                // The label this@SettingsActivity is required because a bare this here would be
                // the callback object.
                Glide.with(this@SettingsActivity)
                    .load(loadUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .circleCrop()
                    .into(ivProfile)
            }
        })
    }

    /**
     * Reads the saved value of every switch first, then attaches listeners that persist each
     * change and confirm it with a toast.
     */
    private fun setupListeners() {
        val switchNotifications   = findViewById<SwitchCompat>(R.id.switch_notifications)
        val switchPipMode         = findViewById<SwitchCompat>(R.id.switch_pip_mode)
        val switchEpgMode         = findViewById<SwitchCompat>(R.id.switch_epg_mode)
        
        // The keys written below must be read back from the same file they are written to:
        // notifications, persistent audio and call recovery use "Settings", while PiP and EPG use
        // "OmnixPrefs".
        val prefs      = getSharedPreferences("Settings",   MODE_PRIVATE)
        val omnixPrefs = getSharedPreferences("OmnixPrefs", MODE_PRIVATE)

        // Notifications and call recovery default to on when never saved; PiP, EPG and persistent
        // audio default to off.
        switchNotifications.isChecked   = prefs.getBoolean("notifications",  true)
        switchPipMode.isChecked         = omnixPrefs.getBoolean("auto_pip_enabled", false)
        switchEpgMode.isChecked         = omnixPrefs.getBoolean("show_epg_enabled", false)

        // apply writes in the background, so the toast can show before the value reaches disk.
        switchNotifications.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("notifications", isChecked).apply()
            if (isChecked) Toast.makeText(this, "Notifications Enabled", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "Notifications Disabled", Toast.LENGTH_SHORT).show()
        }

        switchPipMode.setOnCheckedChangeListener { _, isChecked ->
            omnixPrefs.edit().putBoolean("auto_pip_enabled", isChecked).apply()
            if (isChecked) Toast.makeText(this, "Auto PiP Mode Enabled", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "Auto PiP Mode Disabled", Toast.LENGTH_SHORT).show()
        }

        switchEpgMode.setOnCheckedChangeListener { _, isChecked ->
            omnixPrefs.edit().putBoolean("show_epg_enabled", isChecked).apply()
            if (isChecked) Toast.makeText(this, "EPG Guide Enabled", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "EPG Guide Disabled", Toast.LENGTH_SHORT).show()
        }

        // Tapping a row toggles its switch, which fires the change listener, so the value is saved
        // and the toast shown just as for a direct tap.
        findViewById<LinearLayout>(R.id.ll_pip_mode).setOnClickListener { switchPipMode.isChecked = !switchPipMode.isChecked }
        findViewById<LinearLayout>(R.id.ll_epg_mode).setOnClickListener { switchEpgMode.isChecked = !switchEpgMode.isChecked }

        val switchPersistentAudio = findViewById<SwitchCompat>(R.id.switch_persistent_audio)
        val switchCallRecovery = findViewById<SwitchCompat>(R.id.switch_call_recovery)
        
        switchPersistentAudio.isChecked = prefs.getBoolean("persistent_audio", false)
        switchCallRecovery.isChecked = prefs.getBoolean("call_recovery", true)
        
        switchPersistentAudio.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("persistent_audio", isChecked).apply()
            if (isChecked) Toast.makeText(this, "Persistent Audio Enabled", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "Persistent Audio Disabled", Toast.LENGTH_SHORT).show()
        }
        
        switchCallRecovery.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("call_recovery", isChecked).apply()
            if (isChecked) Toast.makeText(this, "Call Recovery Enabled", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "Call Recovery Disabled", Toast.LENGTH_SHORT).show()
        }

        // The profile header opens the account settings screen.
        findViewById<LinearLayout>(R.id.card_profile_header).setOnClickListener {
            startActivity(Intent(this, AccountSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.ll_notifications).setOnClickListener { switchNotifications.isChecked = !switchNotifications.isChecked }
        findViewById<LinearLayout>(R.id.ll_persistent_audio).setOnClickListener { switchPersistentAudio.isChecked = !switchPersistentAudio.isChecked }
        findViewById<LinearLayout>(R.id.ll_call_recovery).setOnClickListener { switchCallRecovery.isChecked = !switchCallRecovery.isChecked }

        // Some devices have no activity for the captioning settings action; startActivity then
        // throws and the toast is shown instead.
        findViewById<LinearLayout>(R.id.ll_subtitles).setOnClickListener {
            try {
                val intent = Intent(Settings.ACTION_CAPTIONING_SETTINGS)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Subtitle settings not found on this device",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<LinearLayout>(R.id.ll_support).setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the choice to email apps; with none installed
            // startActivity throws.
            val emailIntent =
                Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@mail.example")
                }
            try {
                startActivity(emailIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "No email client installed", Toast.LENGTH_SHORT).show()
            }
        }
        // Website, group and terms rows all go through openUrl, using values read from LinkManager
        // at click time.
        findViewById<LinearLayout>(R.id.ll_website).setOnClickListener {
            openUrl(LinkManager.website)
        }

        findViewById<LinearLayout>(R.id.ll_telegram).setOnClickListener {
            openUrl(LinkManager.telegramgroup)
        }
        findViewById<LinearLayout>(R.id.ll_terms).setOnClickListener {
            openUrl(LinkManager.website)
        }

        findViewById<LinearLayout>(R.id.ll_clear_cache).setOnClickListener {
            clearAppCache()
        }

        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
            shareApp()
        }
    }

    /**
     * An empty URL returns without doing anything, while a URL no app can handle shows the error
     * toast instead of crashing.
     */
    private fun openUrl(url: String) {
        if (url.isEmpty()) return
        try {
            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url),
                )
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Error opening link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a plain-text message from three LinkManager values and opens the system chooser;
     * trimIndent strips the shared leading indentation of the raw string so each line starts flush
     * left.
     */
    private fun shareApp() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            
            val website = LinkManager.website
            val downloadUrl = LinkManager.appUpdate
            val telegram = LinkManager.telegramgroup
            
            val shareMessage = """
                🔥 Tired of Multiple Apps?
                
                📺 Get Everything in One Place with Omnix OTT!
                Movies, Web Series, Live TV, Live Sports & Much More...
                
                ✅ Download App: $downloadUrl
                🌐 Website: $website
                📱 Join Telegram: $telegram
                
                Download Now & Enjoy Free Entertainment! 🎉
            """.trimIndent()
            
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "Share App via"))
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to share app", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateCacheSize() {
        // Example: 3,670,016 bytes divided by 1,048,576 is 3.5, so the title reads "Clear Cache
        // (3.5 MB)". String.format uses the default locale, so the decimal separator may be a
        // comma.
        val size = getDirSize(cacheDir)
        val sizeStr = String.format("%.1f MB", size / (1024f * 1024f))
        findViewById<TextView>(R.id.tv_cache_title).text = "Clear Cache ($sizeStr)"
    }

    /**
     * Only an exception leads to the failure toast. The label is refreshed after the success toast
     * so it shows whatever size remains.
     */
    private fun clearAppCache() {
        try {
            deleteDir(cacheDir)
            Toast.makeText(this, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
            updateCacheSize()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to clear cache", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Recursively sums file lengths: null or a missing path gives 0, a plain file gives its own
     * length, and a directory gives the total over its children. listFiles returns null on an I/O
     * error or missing permission, and that directory then counts as 0.
     */
    private fun getDirSize(dir: java.io.File?): Long {
        var size: Long = 0
        if (dir != null && dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isDirectory) getDirSize(file) else file.length()
                }
            }
        } else if (dir != null && dir.isFile) {
            size = dir.length()
        }
        return size
    }

    /**
     * Deletes in post-order because File.delete fails on a non-empty directory. The walk stops at
     * the first child that cannot be removed and returns false, leaving the rest in place. A null
     * argument returns false, and a plain file returns its own delete result.
     */
    private fun deleteDir(dir: java.io.File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                // If list returned null, no children are visited and deletion of the directory
                // itself is still attempted.
                for (i in children.indices) {
                    val success = deleteDir(java.io.File(dir, children[i]))
                    if (!success) return false
                }
            }
            dir.delete()
        } else if (dir != null) {
            dir.delete()
        } else {
            false
        }
    }
}
