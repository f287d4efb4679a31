/*
 * Shared base for the app's Robolectric tests. Before each test it resets the server state through
 * reflection, gives the device an ANDROID_ID, clears FileProvider's cached roots and installs the
 * manifest's content providers. After each test it closes leftover activities and clears
 * WorkManager's static singletons, so no state crosses tests. Subclasses drive screens with
 * signIn, launch and waitUntil, and inspect them with visibleTexts, texts and views.
 */
package com.melrerex.media_uploader

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Base of the app's Robolectric tests. The stand-in servers of stubs/ run in the surefire JVM
 * (standin.StartStandIns); each test starts from their seed. The app runs as MyApplication joins it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Getters, not stored values: Robolectric creates a new application per test, so app and
     * repository are read anew on each access.
     */
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication
    val repository get() = app.appComponent.provideHarRepository()

    @Before
    fun resetStandIns() {
        // Loaded through the system class loader because Robolectric loads test code in its own
        // sandbox loader. reset is static, hence invoke(null).
        ClassLoader.getSystemClassLoader().loadClass("standin.Store").getMethod("reset").invoke(null)
        // A phone has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1c7e0d2b3f4a96")
        // FileProvider caches its roots in a static map; each test has its own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Runs last in the setup, so any provider's onCreate already sees this test's ANDROID_ID
        // and an empty FileProvider cache.
        installContentProviders(app)
    }

    /**
     * Closes the activities that are still open, as their controllers do (pause, stop, destroy, window removed),
     * which ends their AutoDispose scopes, and runs the main looper: an answer that comes later is then not laid
     * out in the next test's main looper.
     */
    @After
    fun closeActivities() {
        val thread = RuntimeEnvironment.getActivityThread()
        // mActivities is the ActivityThread's record map; each record holds its activity in a
        // private activity field.
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        // ShadowActivity keeps the ActivityController that built the activity, and close() runs
        // its full teardown.
        val controller = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
        // toList() copies the records first, so closing an activity cannot change the collection
        // being iterated.
        for (record in records.values.toList()) {
            val activity = record!!.javaClass.getDeclaredField("activity").apply { isAccessible = true }.get(record) as Activity
            (controller.get(shadowOf(activity)) as ActivityController<*>).close()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** WorkManager keeps its instance in statics, and MyApplication initialises it in every test. */
    @After
    fun resetWorkManager() {
        // Both fields are cleared. If either stayed set, WorkManager in the next test would return
        // an instance bound to this test's application.
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Its constraint trackers (network, battery, storage) too: they hold this test's app.
        Class.forName("androidx.work.impl.constraints.trackers.Trackers").getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Signs a seeded user in through the app's own repository, as the sign-in screen does. */
    fun signIn(username: String = "jane.walker", password: String = "Sunrise#2024") {
        // blockingGet blocks the test thread until the repository's Single emits, so a failed
        // sign-in throws here rather than later in the test.
        repository.signIn(username, password, true).blockingGet()
    }

    /** Runs the main looper until [condition] holds, while the app's background threads work. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Each pass idles, tests the condition, then checks the deadline. A condition that is
        // already true returns without sleeping, and one last test runs after the time is up
        // before the failure. With 10000 ms and 20 ms sleeps, at most about 500 passes run.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed and laid out.
     */
    fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The texts of the visible TextViews under [view]. */
    fun visibleTexts(view: View): List<String> = when {
        // isShown is false if this view or any ancestor is not visible, so a hidden group drops
        // all of its texts. Children are visited in index order. For example, a visible group
        // holding a TextView "A" and a gone TextView "B" gives ["A"].
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun Activity.texts() = visibleTexts(window.decorView)

    /**
     * views starts from the root alone and maps each level to all children of its ViewGroups.
     * ifEmpty returns null when a level has no children, which ends the sequence, and flatten
     * yields the views breadth-first. A root with two leaf children gives the root, then the two
     * children, then stops.
     */
    companion object {
        /** [root] and every view under it, level by level. */
        fun views(root: View): Sequence<View> = generateSequence(listOf(root)) { views ->
            views.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten()

        /** Robolectric leaves the manifest's content providers (Picasso's, the FileProvider) to the test. */
        @JvmStatic
        fun installContentProviders(context: Context) {
            // GET_PROVIDERS fills info.providers; orEmpty covers a manifest with none, where the
            // array is null.
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            for (provider in info.providers.orEmpty()) {
                // create(provider) passes the manifest's ProviderInfo, so each provider is
                // attached with its declared authority and settings.
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            }
        }
    }
}
