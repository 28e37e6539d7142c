/*
 * Checks that CountryCheckHelper reports a country as allowed even when a fresh cached entry says
 * it is not. It also checks that RegionBlockedActivity still inflates and finishes on back. The
 * cache is written into the helper's preferences file and keys before the check runs, and the
 * callback's result is polled with TestData.waitFor.
 */
package com.dortedor.app

import android.content.Context
import android.widget.TextView
import com.dortedor.app.utils.CountryCheckHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegionBlockedActivityTest {

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test
    fun everyCountryIsAllowedAndTheBlockedScreenStillOpensAndLeavesOnBack() {
        // A country stored as not allowed an hour ago (within the 24 h cache, so no lookup).
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("omnix_country_prefs", Context.MODE_PRIVATE).edit()
            .putString("country_code", "KP").putBoolean("country_allowed", false)
            .putLong("last_check_time", System.currentTimeMillis() - 3_600_000L).commit()
        var result: Pair<Boolean, String>? = null
        // The check runs in a coroutine on the IO dispatcher, off the test thread, and hands its
        // answer back through the callback.
        GlobalScope.launch(Dispatchers.IO) {
            CountryCheckHelper.checkCountry(app, object : CountryCheckHelper.CountryCheckCallback {
                override fun onResult(isAllowed: Boolean, countryCode: String) { result = isAllowed to countryCode }
            })
        }
        TestData.waitFor { result != null }
        // The cached code "KP" comes back unchanged, but with isAllowed true.
        assertEquals(true to "KP", result)

        val activity = Robolectric.buildActivity(RegionBlockedActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.tv_region_title))
        // Back goes through the dispatcher, so any callback the activity registered decides what
        // happens; here the activity must finish.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
