/*
 * Drives the account screens through Robolectric, calling Backend.reset before each test. It
 * covers the prompt's three buttons, field validation, a sign-up that stores a user, a wrong then
 * right password, log-out, and the Facebook login. Helpers build LoginActivity with a signup
 * extra, fill fields by view id, read the next started activity, and wait for a message to show
 * and then vanish. Results are read from started intents, shown dialogs and backend rows.
 */
package com.elrevia.elrevia

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.elrevia.elrevia.DataObjects.User
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The login prompt, sign-up and log-in, log-out and the Facebook hand-off. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @Before
    fun emptyBackend() = Backend.reset()

    /**
     * The signup extra picks the form: true gives sign-up with the name field, false gives log-in
     * without it.
     */
    private fun login(signup: Boolean) =
            Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("signup", signup)).setup().get()

    /**
     * Each pair is a view id and the text to set, applied in order.
     */
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }

    /**
     * Consumes the next started intent and gives its class name, or null when nothing was started.
     */
    private fun Activity.nextScreen() = shadowOf(this).nextStartedActivity?.component?.className

    /** The message shows, then times out and leaves, so that the next one shows at once instead of waiting, held only weakly, in the snackbar queue. */
    private fun Activity.showsMessage(text: String) {
        assertTrue(window.decorView.withText(text).isShown)
        waitFor { window.decorView.descendants().none { it is TextView && it.text.toString() == text } }
    }

    @Test
    fun theLoginPromptOpensLogInSignUpOrTheCityList() {
        val prompt = Robolectric.buildActivity(LoginPromptActivity::class.java).setup().get()
        for ((button, signup) in listOf("Log in" to false, "Sign up" to true)) {
            prompt.tap(button)
            val intent = shadowOf(prompt).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, intent.component!!.className)
            // The default passed to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails the check.
            assertEquals(signup, intent.getBooleanExtra("signup", !signup))
        }
        prompt.tap("Skip")
        assertEquals(CityListActivity::class.java.name, prompt.nextScreen())
    }

    @Test
    fun eachMissingFieldStopsWithItsOwnMessageBeforeAnyRequest() {
        // Sign-up checks name, then email, then password, and each tap stops at the first field
        // that is empty or invalid; ada-at-example is rejected as an email.
        val signUp = login(signup = true)
        signUp.tap("SIGN UP")
        signUp.showsMessage("Please enter your name.")
        signUp.type(R.id.fullNameEditText to "Ada", R.id.emailAddressEditText to "ada-at-example")
        signUp.tap("SIGN UP")
        signUp.showsMessage("Please enter a valid email.")
        signUp.type(R.id.emailAddressEditText to "ada@example.com")
        signUp.tap("SIGN UP")
        signUp.showsMessage("Please enter a password.")

        val logIn = login(signup = false)
        assertFalse(logIn.findViewById<EditText>(R.id.fullNameEditText).isShown)
        logIn.tap("LOG IN")
        logIn.showsMessage("Please enter a valid email.")
        // No dialog and no _User row show that validation stopped before any request.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(Backend.find("_User").isEmpty())
    }

    @Test
    fun signingUpStoresTheUserAndTheDrawerShowsThem() {
        val signUp = login(signup = true)
        assertEquals("CIAO, BELLA!", signUp.findViewById<TextView>(R.id.titleTextView).text)
        signUp.type(R.id.fullNameEditText to "Ada Lovelace", R.id.emailAddressEditText to "ada@example.com", R.id.passwordEditText to "secret")
        signUp.tap("SIGN UP")
        // Sign-up completes asynchronously; peeking leaves the started intent queued for the
        // opened call below.
        waitFor { shadowOf(signUp).peekNextStartedActivity() != null }
        val stored = Backend.find("_User").single()
        // The username is the email, and the new user has Enable set to true.
        assertEquals(listOf("ada@example.com", "Ada Lovelace", true), listOf(stored["username"], stored["fullName"], stored["Enable"]))

        val cities = signUp.opened<CityListActivity>().setup().get()
        assertEquals("Ada Lovelace", cities.findViewById<TextView>(R.id.nameTextView).text)
        // A new user has no favorites, so the drawer count reads 0.
        assertEquals("0", cities.findViewById<TextView>(R.id.favoriteCountTextView).text)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndTheRightOneOpensTheCityList() {
        // The right password for this user is secret, as the second attempt shows.
        Backend.user("ada@example.com", "fullName" to "Ada")
        val logIn = login(signup = false)
        logIn.type(R.id.emailAddressEditText to "ada@example.com", R.id.passwordEditText to "wrong")
        logIn.tap("LOG IN")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("There was a problem logging you in: "))
        // A failed log-in leaves no current user.
        assertNull(User.currentUser)

        logIn.type(R.id.passwordEditText to "secret")
        logIn.tap("LOG IN")
        waitFor { shadowOf(logIn).peekNextStartedActivity() != null }
        assertEquals(CityListActivity::class.java.name, logIn.nextScreen())
        assertEquals("Ada", User.currentUser!!.fullName)
    }

    @Test
    fun loggingOutEndsTheSessionAndOpensTheLoginPrompt() {
        Backend.user("ada@example.com", "fullName" to "Ada")
        // Logs in directly through Parse so the city list opens with a session.
        ParseUser.logIn("ada@example.com", "secret")
        val cities = launchApp().setup().get()
        cities.tap("Menu")
        cities.tap("Logout")
        waitFor { shadowOf(cities).peekNextStartedActivity() != null }
        assertEquals(LoginPromptActivity::class.java.name, cities.nextScreen())
        // Log-out also leaves no _Session row on the server.
        assertTrue(Backend.find("_Session").isEmpty())
        assertEquals("Not logged in", cities.findViewById<TextView>(R.id.nameTextView).text)
        // Once logged out, both Login and Favorites lead to the login prompt.
        cities.tap("Login")
        assertEquals(LoginPromptActivity::class.java.name, cities.nextScreen())
        cities.tap("Favorites")
        assertEquals(LoginPromptActivity::class.java.name, cities.nextScreen())
    }

    @Test
    fun facebookHandsOffOnceToFacebooksLoginAndHearsItsAnswer() {
        val logIn = login(signup = false)
        logIn.tap("Login with Facebook")
        // The Connecting dialog shows while Facebook's activity is started for a result.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.withText("Connecting...").isShown)
        val handOff = shadowOf(logIn).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", handOff.intent.component!!.className)
        // A second queued start would be a second hand-off, so exactly one must be queued.
        assertNull(shadowOf(logIn).nextStartedActivityForResult)

        // A cancelled result with no data must surface the Facebook connection error.
        shadowOf(logIn).receiveResult(handOff.intent, Activity.RESULT_CANCELED, null)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("There was a problem connecting to Facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
