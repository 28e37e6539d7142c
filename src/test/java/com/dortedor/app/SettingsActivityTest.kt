/*
 * Covers the settings screen in two states. Signed in, it queues identical premium responses and
 * sets links on LinkManager. It then checks the profile, the intent each row starts, the share
 * text, and the cache size before and after clearing. Signed out, with cleared preferences, it
 * walks each switch and its row, checking the stored value, the switch state and the toast.
 * tearDown shuts the server down and signs out.
 */
package com.dortedor.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dortedor.app.utils.LinkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        TestData.signOut()
    }

    @Test
    fun settingsShowTheProfileOpenTheLinksAndClearTheCache() {
        // One day from now, so the plan is still current.
        val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 86_400_000L))
        // Three queued responses cover the two status requests the test waits for, with one to
        // spare.
        repeat(3) {
            server.enqueue(MockResponse().setBody("""{"plan":"Premium","expiryDate":"$expiry","displayName":"Ann","email":"ann@test"}"""))
        }
        TestData.firebase("""{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        // checkPremium must succeed against the first response before the screen is built.
        assertTrue(TestData.checkPremium("ann-dortedor-abc123"))
        // The links the start fetched from appupdatelins.
        LinkManager.website = "https://site.test/"
        LinkManager.telegramgroup = "https://t.test/group"
        LinkManager.appUpdate = "https://site.test/app.apk"
        // 1_572_864 bytes is 1.5 × 1_048_576, which the title shows as "1.5 MB"; the subfolder
        // makes clearing reach nested files.
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "img/a.bin").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(1_572_864))
        }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The status server answers checkPremium, then the screen's own check.
        TestData.waitFor { server.requestCount == 2 && text(activity, R.id.tv_plan_status) == "Premium Member" }
        val shadow = shadowOf(activity)
        // Clicks a view and takes the intent it started; nextStartedActivity removes it, so each
        // tap sees only its own intent.
        fun tap(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            return shadow.nextStartedActivity
        }

        assertEquals("Ann", text(activity, R.id.tv_user_name))
        assertEquals("Premium Member", text(activity, R.id.tv_plan_status))
        assertEquals("v2.9", text(activity, R.id.tv_app_version))
        assertEquals(AccountSettingsActivity::class.java.name, tap(R.id.card_profile_header).component?.className)

        // The subtitles row opens the system captioning settings.
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, tap(R.id.ll_subtitles).action)
        tap(R.id.ll_support).let { assertEquals(Intent.ACTION_SENDTO to "mailto:support@mail.example", it.action to it.dataString) }
        assertEquals("https://site.test/", tap(R.id.ll_website).dataString)
        // The terms row opens the same website link.
        assertEquals("https://site.test/", tap(R.id.ll_terms).dataString)
        assertEquals("https://t.test/group", tap(R.id.ll_telegram).dataString)
        val share = tap(R.id.ll_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the send intent under EXTRA_INTENT, and that intent's text carries
        // both the app download link and the group link.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Download App: https://site.test/app.apk") && text.contains("Join Telegram: https://t.test/group"))

        assertEquals("Clear Cache (1.5 MB)", text(activity, R.id.tv_cache_title))
        activity.findViewById<View>(R.id.ll_clear_cache).performClick()
        assertEquals("Cache cleared successfully", ShadowToast.getTextOfLatestToast())
        // After clearing, the size is computed again from an empty cache.
        assertEquals("Clear Cache (0.0 MB)", text(activity, R.id.tv_cache_title))
        assertFalse(cached.exists())
    }

    @Test
    fun eachSwitchAndATapOnItsRowSaveTheirValue() {
        TestData.firebase("{}")
        TestData.signOut()
        val app = RuntimeEnvironment.getApplication()
        // Clearing both files makes every switch start at its default, with its key absent.
        listOf("Settings", "OmnixPrefs").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestData.idle(100)
        // With no user, the header falls back to the guest labels.
        assertEquals("Guest" to "Free Plan", text(activity, R.id.tv_user_name) to text(activity, R.id.tv_plan_status))

        // switch, its row, prefs file, key, default, toast when turned on
        listOf(
            Row(R.id.switch_notifications, R.id.ll_notifications, "Settings", "notifications", true, "Notifications Enabled"),
            Row(R.id.switch_pip_mode, R.id.ll_pip_mode, "OmnixPrefs", "auto_pip_enabled", false, "Auto PiP Mode Enabled"),
            Row(R.id.switch_epg_mode, R.id.ll_epg_mode, "OmnixPrefs", "show_epg_enabled", false, "EPG Guide Enabled"),
            Row(R.id.switch_persistent_audio, R.id.ll_persistent_audio, "Settings", "persistent_audio", false, "Persistent Audio Enabled"),
            Row(R.id.switch_call_recovery, R.id.ll_call_recovery, "Settings", "call_recovery", true, "Call Recovery Enabled"),
        ).forEach { row ->
            val prefs = app.getSharedPreferences(row.file, Context.MODE_PRIVATE)
            val switch = activity.findViewById<SwitchCompat>(row.switchId)
            assertEquals(row.key, row.default, switch.isChecked)
            assertFalse(row.key, prefs.contains(row.key))

            switch.performClick()
            // The switch click stores the opposite of the default.
            assertEquals(row.key, !row.default, prefs.getBoolean(row.key, row.default))
            activity.findViewById<View>(row.rowId).performClick()
            // The row click flips the value back, and the switch follows.
            assertEquals(row.key, row.default, prefs.getBoolean(row.key, !row.default))
            assertEquals(row.default, switch.isChecked)
            // Two flips end on the default, so the last toast reads "Enabled" for rows that
            // default on and "Disabled" for the rest.
            if (row.default) assertEquals(row.toastOn, ShadowToast.getTextOfLatestToast())
            else assertEquals(row.toastOn.replace("Enabled", "Disabled"), ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * One switch row: its two view ids, the preferences file and key it writes, its default and
     * its toast text when turned on.
     */
    private data class Row(val switchId: Int, val rowId: Int, val file: String, val key: String, val default: Boolean, val toastOn: String)

    private fun text(activity: SettingsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
