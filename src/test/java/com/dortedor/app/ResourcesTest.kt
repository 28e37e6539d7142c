/*
 * Checks that compiled resources and view bindings agree with the numbers in R. It runs with the
 * plain Application class and inflates two bindings through a context themed with Theme_Omnix. It
 * then looks up a color, a style, a drawable and an animation by id.
 */
package com.dortedor.app

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import org.robolectric.RuntimeEnvironment
import com.dortedor.app.databinding.ActivityAboutBinding
import com.dortedor.app.databinding.LayoutHomeHeaderBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application replaces the app's own class, so no app startup code runs before these
 * lookups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun layoutsInflateWithTheIdsOfRJava() {
        // The theme supplies the attributes the layouts refer to, which the bare application
        // context would not resolve.
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_Omnix))
        val about = ActivityAboutBinding.inflate(inflater)
        val header = LayoutHomeHeaderBinding.inflate(inflater)

        assertEquals(R.id.ivLogo, about.ivLogo.id)
        // Pins the generated id to a fixed integer, so any change in id numbering fails here.
        assertEquals(2131362333, R.id.ivLogo)
        assertEquals(R.id.banner_view_pager, header.bannerViewPager.id)
        // The nested binding for an included layout carries the included view's id.
        assertEquals(R.id.section_title, header.headerTvShows.sectionTitle.id)
    }

    @Test
    fun everyResourceTypeResolvesAtItsRJavaNumber() {
        val res = context.resources
        assertEquals("com.dortedor.app:color/gold", res.getResourceName(R.color.gold))
        // Underscores in an R style field stand for dots in the style's resource name.
        assertEquals("com.dortedor.app:style/Theme.Omnix.Dialog.Alert", res.getResourceName(R.style.Theme_Omnix_Dialog_Alert))
        assertEquals("com.dortedor.app:drawable/ic_crown_gold", res.getResourceName(R.drawable.ic_crown_gold))
        assertEquals("com.dortedor.app:anim/shake_animation", res.getResourceName(R.anim.shake_animation))
        // Loading parses the animation XML, which a name lookup alone does not.
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.shake_animation))
    }
}
