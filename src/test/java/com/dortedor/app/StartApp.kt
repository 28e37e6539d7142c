/*
 * Builds the launcher activity. Then every 100 ms of both real and looper time, it builds
 * whichever activity the last one started, pauses the one before and tears down any that are
 * finishing. The list of controllers acts as the back stack seen here. Its last entry is measured,
 * laid out at the display size given by the qualifiers and drawn into a bitmap with native
 * graphics, so the PNG shows real pixels.
 */
package com.dortedor.app

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity, then every
 * activity that one starts. Runs the main looper for -Dstart.seconds (default 10), prints each
 * activity as it is resumed and writes target/start-screen.png of the last screen.
 * Not part of the test run: see README for the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Registered before the first activity is built, so the launcher activity's own resume is
        // printed too.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = println("Resumed: ${activity.javaClass.name}")
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // The !! stops the run at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val shown = mutableListOf<ActivityController<out Activity>>()
        // The class is loaded from the intent's component name, so whatever activity the manifest
        // names is started; setup() takes it to resumed.
        shown += Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
        // Each tick is 100 ms, so the number of ticks is seconds times 10: the default of 10
        // seconds gives 100 ticks.
        val ticks = System.getProperty("start.seconds", "10").toLong() * 10
        for (tick in 0 until ticks) {
            // The real sleep lets background threads answer in step with the looper time advanced
            // below.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // At most one started intent is taken per tick; a second waits for the next tick.
            shadowOf(app).nextStartedActivity?.let { next ->
                shown.lastOrNull()?.pause()
                shown += Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
            }
            // filter copies the list first, so removing from shown inside forEach does not disturb
            // the iteration.
            shown.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); shown.remove(it) }
        }
        // If every activity has finished there is no screen, and no file is written.
        val last = shown.lastOrNull()?.get() ?: return
        val root: View = last.window.decorView
        val metrics = last.resources.displayMetrics
        // Measures the decor view at exactly the display's pixel size: 411 x 731 dp at xhdpi (2x)
        // gives 822 x 1462 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must exist or
        // opening the stream throws; PNG is lossless, so the quality of 100 has no effect.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Last screen: ${last.javaClass.name} -> target/start-screen.png")
    }
}
