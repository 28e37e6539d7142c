package com.dortedor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun withoutAStoredUserTheStartRoutesToLogin() {
        TestData.firebase("{}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        TestData.idle(9_000)

        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(true, splash.isFinishing)
    }
}
