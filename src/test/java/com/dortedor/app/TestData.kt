/*
 * Helpers shared by the Robolectric tests. They write the Firebase data the app reads to a
 * temporary JSON file named by a system property, and they advance the main looper in looper time,
 * alone or alongside real time. They also put the app's process-wide singletons back to their
 * first state by reflection. Helpers that wait on background work poll the looper in real time
 * with a 10 s cap, because threads outside the paused main looper only move on as the clock runs.
 * reset and signOut belong before a test loads its data, because singletons otherwise keep values
 * from an earlier test in the same process.
 */
package com.dortedor.app

import android.os.Looper
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.SecureConfigManager
import com.dortedor.app.utils.SecurePrefsHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test data for the stand-ins, time for the main looper, and the app's singletons made fresh. */
object TestData {
    /** Points the Firebase stand-in at a new file holding [json]. */
    fun firebase(json: String) {
        // Each call makes a new file, which deleteOnExit removes when the JVM ends, so one test's
        // data never changes another test's file.
        val file = File.createTempFile("firebase", ".json").apply { deleteOnExit(); writeText(json) }
        // The property holds the newest file's path, and a later call replaces it.
        System.setProperty("dortedor.firebase.json", file.path)
    }

    /** Lets background threads work for [realMillis] while the main looper runs, then runs it [millis] further. */
    fun idle(millis: Long = 0, realMillis: Long = 0) {
        // With realMillis at 0 the loop is skipped, so idle() alone just runs what is due on the
        // main looper now.
        val end = System.currentTimeMillis() + realMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The 20 ms sleeps give other threads time to post results, which the next idle()
            // delivers.
            Thread.sleep(20)
        }
        // Looper time advances only after real time has run out, so tasks delayed during the loop
        // are included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** The value at [path] in the Firebase stand-in, read as the app reads it. */
    fun read(path: String): Any? {
        // The sentinel "unread" tells a value that was never delivered from a path holding null.
        var value: Any? = "unread"
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        // If the listener has not been called by the end of this idle, "unread" is returned.
        idle()
        return value
    }

    /** Runs the main looper, threads answering, until [condition] holds or 10 s pass; returns it. */
    fun waitFor(condition: () -> Boolean): Boolean {
        // Ten seconds of wall-clock time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        // Each round runs the looper while 50 ms of real time pass.
        while (!condition() && System.currentTimeMillis() < end) idle(realMillis = 50)
        // The condition is checked once more after the loop, so one met in the last round still
        // returns true.
        return condition()
    }

    /** Forgets any stored user and subscription status left by an earlier test. */
    fun signOut() {
        // Saving null clears the stored user, as the tests use it.
        SecurePrefsHelper.saveCustomUserId(RuntimeEnvironment.getApplication(), null)
        // Clears the subscription status SubscriptionHelper keeps in memory, so a premium user
        // from an earlier test does not carry over.
        SubscriptionHelper.clearCache()
    }

    /**
     * Stores [uid] as the signed-in user, as login does, and lets SubscriptionHelper ask the status
     * server that the Firebase data names (`membership_plans/apiurl/url`). Returns its decision.
     */
    fun checkPremium(uid: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        SecurePrefsHelper.saveCustomUserId(app, uid)
        SubscriptionHelper.init(app)
        var decided: Boolean? = null
        SubscriptionHelper.refreshStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                decided = isPremium
            }
        })
        // If no answer comes within 10 s, decided stays null.
        waitFor { decided != null }
        // Comparing with true turns a missing answer into false instead of throwing.
        return decided == true
    }

    /**
     * Forgets what an earlier test left in the process-wide MovieRepository and SecureConfigManager, so
     * that this test's Firebase data is read afresh. A value posted to a LiveData just before an earlier
     * test ended is never delivered, and the LiveData would then drop every later post: cleared too.
     */
    fun reset() {
        // Finds private fields by name, so renaming one in the owning class breaks reset at run
        // time; set(null, ...) works because these fields are static.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        val repo = MovieRepository::class.java
        field(repo, "isLoaded").set(null, false)
        field(repo, "lastLiveEventFetchTime").set(null, 0L)
        (field(repo, "networkTasksCount").get(null) as java.util.concurrent.atomic.AtomicInteger).set(0)
        MovieRepository.movieMap = emptyMap()
        MovieRepository.categoryList = emptyList()
        MovieRepository.categoryPriorityMap.clear()
        MovieRepository.apiUrl = ""
        // NOT_SET is LiveData's private marker for no pending value; it is read from LiveData so
        // the very object it compares against is used.
        val notSet = field(LiveData::class.java, "NOT_SET").get(null)
        // Every MutableLiveData field of the repository is found by its type, so one added later
        // is cleared too.
        for (f in repo.declaredFields.filter { MutableLiveData::class.java.isAssignableFrom(it.type) }) {
            @Suppress("UNCHECKED_CAST") val live = f.apply { isAccessible = true }.get(null) as MutableLiveData<Any?>
            // postValue only schedules a delivery while mPendingData is NOT_SET, so restoring the
            // marker lets the next post go through.
            field(LiveData::class.java, "mPendingData").set(live, notSet)
            // Only list values are replaced, with an empty list; other values are left as they
            // are.
            if (live.value is List<*>) live.value = emptyList<Any>()
        }
        val config = SecureConfigManager::class.java
        // With both flags false and both lists emptied, the config manager holds nothing from an
        // earlier test.
        field(config, "isInitialized").set(null, false)
        field(config, "isFetching").set(null, false)
        (field(config, "configList").get(null) as MutableList<*>).clear()
        (field(config, "callbacks").get(null) as MutableList<*>).clear()
    }

    /** Loads the config nodes from this test's Firebase data, as the app does at start. */
    fun loadConfig() {
        // Set by the init callback, which the loop below polls for up to 10 s.
        var ready = false
        SecureConfigManager.init { ready = true }
        val end = System.currentTimeMillis() + 10_000
        // If the callback never fires, the function still returns after 10 s, without an error.
        while (!ready && System.currentTimeMillis() < end) idle(realMillis = 20)
    }
}

/** The row at [position] of a list laid out on a 1080 x 1920 screen. */
fun RecyclerView.row(position: Int): View {
    // Laying out at 1080 x 1920 creates view holders for the rows that fit; a position outside
    // that area has no holder, and the !! throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
