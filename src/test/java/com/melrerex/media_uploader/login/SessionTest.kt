/*
 * Tests session handling from start to finish: an expired key refreshed before the dashboard's
 * first call, a refused refresh that signs the user out, and sign-out from the dashboard menu,
 * including its failure. Each test signs in, may edit the stored user through AppPreferences, and
 * then enters the dashboard through the splash screen, whose first request runs the session
 * checks. Server state is reached by reflection on the standin.Store class, loaded by the system
 * class loader, through its static SESSIONS, USERS and LOCK fields. Results are checked in three
 * places: stored preferences, the repository's current user and the store.
 */
package com.melrerex.media_uploader.login

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.AppDatabase
import com.melrerex.media_uploader.data.AppPreferences
import com.melrerex.media_uploader.di.module.DataModule
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CompletableFuture

/** Jobs 4 and 27: signed calls with key refresh, forced sign-out, sign-out from the dashboard. */
class SessionTest : AppTest() {
    /**
     * Because this is a getter, each read builds a new AppPreferences over the default shared
     * preferences and sees what the app stored last.
     */
    private val preferences get() = AppPreferences(PreferenceManager.getDefaultSharedPreferences(app), DataModule.provideGson())
    /**
     * Whole seconds since the epoch, the unit of the user's ets field; now - 60 gives a key that
     * expired one minute ago.
     */
    private val now get() = System.currentTimeMillis() / 1000
    private val storeClass = ClassLoader.getSystemClassLoader().loadClass("standin.Store")

    /**
     * get(null) reads a static field, and isAccessible allows private ones; the cast is unchecked,
     * so a wrong T fails only where the value is used.
     */
    private fun <T> store(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return storeClass.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not inherited ones.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** The launcher, followed into the dashboard. */
    private fun dashboard(): Activity {
        val splash = launch(SplashActivity::class.java)
        val next = shadowOf(splash).nextStartedActivity
        // Once signed in, the splash must route to the dashboard; any other target fails here
        // before anything is launched.
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        return launch(DashboardActivity::class.java, next)
    }

    private fun logOut(dashboard: Activity) {
        val toolbar = dashboard.findViewById<Toolbar>(R.id.toolbar)
        // The item's title names the signed-in user, so a missing or wrong user fails here.
        assertEquals("Log out Jane Walker", toolbar.menu.findItem(R.id.menu_logout).title.toString())
        toolbar.menu.performIdentifierAction(R.id.menu_logout, 0)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(visibleTexts(confirm.window!!.decorView).contains(dashboard.getString(R.string.dashboard_logout_dialog_message)))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun expiredKeyIsRefreshedBeforeTheCall() {
        signIn()
        val old = preferences.user
        // Only ets changes, so the old userKey is still in place when the dashboard makes its
        // first call.
        preferences.setUser(old.copy(ets = now - 60))

        val dashboard = dashboard()
        waitUntil { dashboard.texts().any { it.contains("1418 Harbor View Drive") } }

        val refreshed = preferences.user
        // A new key with an expiry in the future shows the refresh ran, and a store holding only
        // the new key shows the old session was not kept beside it.
        assertNotEquals(old.userKey, refreshed.userKey)
        assertTrue(refreshed.ets > now)
        val sessions = store<Map<String, Any>>("SESSIONS")
        assertEquals(setOf(refreshed.userKey), sessions.keys)
    }

    @Test
    fun rejectedRefreshSignsOut() {
        signIn()
        // The key is replaced as well as expired, so the refresh is refused.
        preferences.setUser(preferences.user.copy(userKey = "0123456789abcdef", ets = now - 60))

        val dashboard = dashboard()
        val expired = app.getString(R.string.token_expired)
        // The toast count is checked first, so showedToast is only asked once some toast exists.
        waitUntil { ShadowToast.shownToastCount() > 0 && ShadowToast.showedToast(expired) }

        assertFalse(repository.getCurrentUser().isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutFromDashboardMenu() {
        signIn()
        // blockingAwait waits until the token is registered, so the sign-out below has one to
        // remove.
        repository.addPushToken("push-token-1").blockingAwait()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val dashboard = dashboard()
        // Posted on channel general with id 7; the empty list after sign-out shows that sign-out
        // clears every posted notification.
        notifications.notify(7, NotificationCompat.Builder(app, "general").setContentTitle("New photos").build())
        waitUntil { dashboard.texts().any { it.contains("1418 Harbor View Drive") } }
        val listingCache = (repository.field("appDatabase") as AppDatabase).listingCacheDao()
        // The count runs on another thread through CompletableFuture, and get() blocks for its
        // result, keeping the query off the main thread.
        val cached = { CompletableFuture.supplyAsync { listingCache.selectAll().size }.get() }
        // Three cached rows match the three listings the dashboard loaded.
        assertEquals(3, cached())

        logOut(dashboard)
        waitUntil { dashboard.isFinishing }

        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertFalse(repository.getCurrentUser().isLoggedIn)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The cache is emptied asynchronously, so this waits and does not assert just once.
        waitUntil { cached() == 0 }
        val jane = store<Map<String, Any>>("USERS").getValue("jane.walker")
        // USERS is keyed by user name; an empty pushTokens set shows the token registered above
        // was removed on the server.
        assertEquals(emptySet<String>(), jane.field("pushTokens"))
    }

    @Test
    fun signOutFailureKeepsSession() {
        signIn()
        val dashboard = dashboard()
        waitUntil { dashboard.texts().any { it.contains("1418 Harbor View Drive") } }
        val user = repository.getCurrentUser()
        // The server no longer knows the session.
        synchronized(store<Any>("LOCK")) { store<MutableMap<String, Any>>("SESSIONS").clear() }

        logOut(dashboard)
        // Any toast means the failed sign-out has been reported.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(app.getString(R.string.dashboard_logout_failed), ShadowToast.getTextOfLatestToast())
        // An unchanged current user and a dashboard that is not finishing show the failure left
        // both the session and the screen in place.
        assertEquals(user, repository.getCurrentUser())
        assertFalse(dashboard.isFinishing)
    }
}
