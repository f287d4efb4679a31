/*
 * Checks the About screen opened from the dashboard menu: its rows, the info pages that each start
 * WebViewActivity with a title and URL, the support call, and feedback through BugReporting. Each
 * test signs in, opens the dashboard through DashboardTest's helper and clicks menu items with
 * clickMenu. Started activities are taken from the dashboard's shadow with nextStartedActivity,
 * which also removes them, so a later null check proves a click started nothing. webPage flattens
 * an intent into a title|url string so whole maps of expected pages can be compared at once.
 */
package com.melrerex.media_uploader.dashboard

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.instabug.bug.BugReporting
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.clickMenu
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.openDashboardFrom
import com.melrerex.media_uploader.ui.main.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 28-30: the About screen, the info pages and feedback. */
class AboutTest : AppTest() {

    @Test
    fun aboutShowsRowsVersionAndCallsSupport() {
        signIn()
        val dashboard = openDashboardFrom(this)
        val about = openAbout(dashboard)
        assertTrue(dashboard.texts().containsAll(listOf("About Media Uploader", "Help and feedback", "About Listings",
            "Privacy Policy", "Accessibility", "Terms of Use", "Call support", "Version 1.0.4")))
        assertFalse(dashboard.texts().contains("Licenses"))

        val pages = mapOf(R.id.about_har_button to "About Listings|https://www.listings.example/about",
            R.id.privacy_policy_button to "Privacy Policy|https://www.listings.example/privacy",
            R.id.accessibility_button to "Accessibility|https://www.listings.example/accessibility",
            R.id.terms_of_use_button to "Terms of Use|https://www.listings.example/terms")
        // Each click must start the page paired with its row; taking the intent leaves the queue
        // empty for the next row.
        for ((row, page) in pages) {
            about.findViewById<View>(row).performClick()
            assertEquals(page, webPage(shadowOf(dashboard).nextStartedActivity))
        }

        // With telephony on, Call support must start a dial intent, not a call.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        about.findViewById<View>(R.id.support_button).performClick()
        val dial = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        assertEquals("5550100199,100", dial.data!!.schemeSpecificPart)

        // Help and feedback asks the bug-report stand-in for its report screen.
        BugReporting.lastShown = -1
        about.findViewById<View>(R.id.help_and_feedback_button).performClick()
        assertEquals(0, BugReporting.lastShown)
        // Feedback must not start any activity of its own.
        assertNull(shadowOf(dashboard).nextStartedActivity)
    }

    @Test
    fun callSupportOnlyForPhoneSupportAndDialogWithoutTelephony() {
        signIn()
        val dashboard = openDashboardFrom(this)
        // Without telephony the same row shows an explanatory dialog and starts nothing.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        openAbout(dashboard).findViewById<View>(R.id.support_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("Call support",
            "This device cannot make phone calls. Please call support from a phone.", "OK")))
        assertNull(shadowOf(dashboard).nextStartedActivity)

        // A user without the phonesupport permission has no Call support row.
        signIn("sam.ortiz", "Maple&Pine7")
        // A fresh dashboard opened after the second sign-in, so its About rows reflect the new
        // user.
        val other = openDashboardFrom(this)
        openAbout(other)
        assertFalse(other.texts().contains("Call support"))
        assertTrue(other.texts().contains("Terms of Use"))
    }

    @Test
    fun dashboardMenuOpensInfoPagesAndFeedback() {
        signIn()
        val dashboard = openDashboardFrom(this)
        val pages = mapOf(R.id.menu_accessibility to "Accessibility|https://www.listings.example/accessibility",
            R.id.menu_privacy_policy to "Privacy Policy|https://www.listings.example/privacy",
            R.id.menu_tos to "Terms of Use|https://www.listings.example/terms")
        // mapOf keeps insertion order, so the captured intents line up with pages.values in the
        // comparison below.
        val intents = pages.keys.map { item ->
            clickMenu(dashboard, item)
            shadowOf(dashboard).nextStartedActivity
        }
        assertEquals(pages.values.toList(), intents.map(::webPage))

        // The page screen shows the title and loads the URL.
        val page = launch(WebViewActivity::class.java, intents.last())
        assertEquals("Terms of Use", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("https://www.listings.example/terms", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        BugReporting.lastShown = -1
        clickMenu(dashboard, R.id.menu_feedback)
        assertEquals(0, BugReporting.lastShown)
        assertNull(shadowOf(dashboard).nextStartedActivity)
    }

    private fun openAbout(dashboard: Activity): View {
        clickMenu(dashboard, R.id.menu_about)
        // Waits until the version text is shown, then returns the root of its view tree so any
        // About row can be found from it.
        waitUntil { dashboard.findViewById<View>(R.id.version_text)?.isShown == true }
        return dashboard.findViewById<View>(R.id.version_text).rootView
    }

    /** "title|url" of an intent to the app's web page screen. */
    private fun webPage(intent: Intent): String {
        // The intent must target WebViewActivity; a missing extra would show up as null in the
        // returned string.
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra("TITLE") + "|" + intent.getStringExtra("URL")
    }
}
