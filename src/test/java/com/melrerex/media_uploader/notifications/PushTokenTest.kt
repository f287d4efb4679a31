/*
 * Checks that the device's messaging token reaches the server's user record after sign-in and
 * again after a token refresh, and that sign-out removes it. online() runs before each test so
 * that WorkManager's network constraint lets the send job run. sent() then polls three conditions
 * together: the server's token set, the stored SERVER_TOKEN_UPDATED flag, and the finished state
 * of every run of the unique fcm-send-token work. Sign-out goes through the real splash screen,
 * dashboard, toolbar menu and confirmation dialog, and the empty token set is checked only after
 * that.
 */
package com.melrerex.media_uploader.notifications

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.services.MyFirebaseMessagingService
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class PushTokenTest : AppTest() {

    /**
     * Holds only when all three conditions are true at once. The server must hold exactly this one
     * token, so an extra or stale token makes the list differ. The preference flag must be set. No
     * run of the unique work may still be pending, and all() on an empty list is true, so absent
     * work also passes.
     */
    private fun sent(token: String) = tokensOnServer() == listOf(token) &&
        PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SERVER_TOKEN_UPDATED", false) &&
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("fcm-send-token").get().all { it.state.isFinished }

    /**
     * Reads the set inside StandInStore.locked and returns it through toList(), so callers compare
     * an ordered copy rather than the live set.
     */
    private fun tokensOnServer() = StandInStore.locked { (StandInStore.user("jane.walker").get("pushTokens") as Set<*>).toList() }

    /** The phone is online on a validated network, as WorkManager's network constraint asks. */
    @Before
    fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Robolectric starts with no usable active network, so a connected Wi-Fi NetworkInfo is
        // installed as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // The validated capability is attached to the Network object that
        // connectivity.activeNetwork returns, so a lookup keyed by the active network finds it.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun tokenIsSentAfterSignInAndOnNewTokenAndRemovedOnSignOut() {
        // Task.result throws on a task that has not completed, so the token task must already be
        // complete in this test setup.
        val token = FirebaseMessaging.getInstance().token.result
        signIn()
        // Sign-in starts the send, and waitUntil polls until all three conditions of sent() hold.
        waitUntil { sent(token) }

        // A new token: sent again.
        StandInStore.locked { (StandInStore.user("jane.walker").get("pushTokens") as MutableSet<*>).clear() }
        // The server set was cleared first, so the second wait can pass only if onNewToken sends
        // the same token again. The service is built through Robolectric, which gives it a context
        // before onNewToken is called on it directly.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)
        waitUntil { sent(token) }

        // Sign-out from the dashboard's menu removes it.
        val splash = launch(SplashActivity::class.java)
        // The dashboard is launched from the intent the splash screen started, so it gets whatever
        // extras the splash screen put on it.
        val dashboard = launch(DashboardActivity::class.java, shadowOf(splash).nextStartedActivity)
        // performIdentifierAction runs the logout item as a tap would, and the confirmation
        // AlertDialog it opens is then accepted through its positive button.
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_logout, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for both the token removal and the repository's signed-out state, because they may
        // finish in either order.
        waitUntil { tokensOnServer().isEmpty() && !repository.getCurrentUser().isLoggedIn }
        assertEquals(listOf<Any>(), tokensOnServer())
    }
}
