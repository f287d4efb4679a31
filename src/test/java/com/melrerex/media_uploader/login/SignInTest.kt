/*
 * Walks the sign-in and reset-password screens from the launcher with Robolectric, checking field
 * validation, server messages and where each success leads. follow pops the next started activity,
 * asserts its class and launches it, so every step also checks the route taken. Validation errors
 * and server answers both appear as alert dialogs, which dialogMessage reads and dismisses.
 * Sessions created on the server are counted by reflection on standin.Store.
 */
package com.melrerex.media_uploader.login

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1-3: start, sign in, reset password, from the launcher. */
class SignInTest : AppTest() {

    /** The launcher routes to the activity it starts; that activity is returned, started. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity pops the queued intent, so each started activity can be followed
        // only once.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        return launch(type, next)
    }

    /**
     * With no user signed in, the splash must route to the sign-in screen.
     */
    private fun signInScreen() = follow(launch(SplashActivity::class.java), LoginActivity::class.java)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The message of the latest dialog once it shows, then dismissed. */
    private fun dialogMessage(): String {
        // The safe cast yields null while there is no dialog or it is not an AlertDialog, so the
        // wait keeps polling.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // getLatestDialog keeps returning a dismissed dialog, so dismissing makes the next call
        // wait for a new dialog to show and not reread this one.
        dialog.dismiss()
        return text
    }

    private fun sessionsOf(username: String): Int {
        val store = ClassLoader.getSystemClassLoader().loadClass("standin.Store")
        // Each value in SESSIONS holds a user whose username is compared by reflection; a null
        // session would throw on the !!.
        val sessions = store.getDeclaredField("SESSIONS").apply { isAccessible = true }.get(null) as Map<*, *>
        return sessions.values.count { session ->
            val user = session!!.javaClass.getDeclaredField("user").apply { isAccessible = true }.get(session)
            user.javaClass.getDeclaredField("username").apply { isAccessible = true }.get(user) == username
        }
    }

    @Test
    fun signInFromLauncherLandsOnDashboardAndIsKept() {
        val login = signInScreen()
        assertFalse(repository.getCurrentUser().isLoggedIn)

        login.type(R.id.username_text, "jane.walker")
        login.type(R.id.password_text, "Sunrise#2024")
        login.findViewById<android.view.View>(R.id.sign_in_button).performClick()
        // The sign-in screen finishes only after a successful sign-in, so this wait marks the
        // point where the server accepted the credentials.
        waitUntil { login.isFinishing }

        val dashboard = follow(login, DashboardActivity::class.java)
        assertFalse(dashboard.isFinishing)
        val user = repository.getCurrentUser()
        assertEquals("jane.walker", user.userName)
        assertEquals("Jane Walker", user.fullName)
        assertEquals(1, sessionsOf("jane.walker"))

        // The next start goes straight to the dashboard.
        follow(launch(SplashActivity::class.java), DashboardActivity::class.java)
    }

    @Test
    fun signInChecks() {
        val login = signInScreen()
        val button = login.findViewById<android.view.View>(R.id.sign_in_button)

        // With both fields empty, the user name is checked first.
        button.performClick()
        assertEquals(login.getString(R.string.sign_in_username_missing), dialogMessage())

        login.type(R.id.username_text, "jane.walker")
        button.performClick()
        assertEquals(login.getString(R.string.sign_in_password_missing), dialogMessage())

        login.type(R.id.password_text, "wrong-password")
        button.performClick()
        // The local checks passed, so this message comes from the server, and the screen stays
        // open with no one signed in.
        assertEquals("The user name or password is incorrect", dialogMessage())
        assertFalse(login.isFinishing)
        assertFalse(repository.getCurrentUser().isLoggedIn)
    }

    @Test
    fun resetPasswordShowsServerMessage() {
        val login = signInScreen()
        login.findViewById<android.view.View>(R.id.forgot_password_link).performClick()
        // The reset form replaces the sign-in form, so the test waits until its submit button
        // exists.
        waitUntil { login.findViewById<android.view.View>(R.id.submit_button) != null }

        login.type(R.id.username_text, "sam.ortiz")
        login.findViewById<android.view.View>(R.id.submit_button).performClick()
        assertEquals("We sent password reset instructions to the email address of sam.ortiz", dialogMessage())
    }

    @Test
    fun resetPasswordChecks() {
        val login = signInScreen()
        login.findViewById<android.view.View>(R.id.forgot_password_link).performClick()
        waitUntil { login.findViewById<android.view.View>(R.id.submit_button) != null }
        val submit = login.findViewById<android.view.View>(R.id.submit_button)

        submit.performClick()
        assertEquals(login.getString(R.string.forgot_password_username_missing), dialogMessage())

        login.type(R.id.username_text, "nobody")
        submit.performClick()
        assertEquals("No account was found for nobody", dialogMessage())
        // After the server refuses, the reset form's title is still shown, so the screen does not
        // go back to sign-in.
        assertTrue(login.texts().contains(login.getString(R.string.forgot_password_title)))
    }
}
