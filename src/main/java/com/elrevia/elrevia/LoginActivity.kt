/*
 * Runs email sign-up, email log-in and Facebook log-in from one screen, with signupMode choosing
 * between the two email flows. The email flows call validate first, then show a spinner and make a
 * Parse call. Its callback dismisses the spinner and either moves on through goToCityList or shows
 * an alert through showError. The Facebook flow logs in through ParseFacebookUtils, then fetches
 * the "me" Graph profile and copies its fields onto the user. It saves the user and then calls
 * updateFacebookProfileImage, which ends in goToCityList. onActivityResult must forward results to
 * ParseFacebookUtils for that login callback to fire.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.widget.LoginButton
import com.google.android.material.snackbar.Snackbar
import com.parse.LogInCallback
import com.parse.ParseFacebookUtils
import com.parse.ParseFile
import com.parse.ParseUser
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.createAndShowSpinner
import com.elrevia.elrevia.Helpers.isValidEmail
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import java.io.IOException

class LoginActivity: AppCompatActivity() {
    /**
     * Set once in onCreate from the "signup" extra. It decides whether validate checks the name
     * field and whether logInButtonClick signs up or logs in.
     */
    var signupMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Any existing session is logged out in the background before the user signs in again
        // here.
        if (User.currentUser != null) { ParseUser.logOutInBackground() }
        // A missing extra falls back to log-in mode.
        signupMode = intent.getBooleanExtra("signup", false)

        findViewById<Button>(R.id.forgotPasswordButton).visibility = View.INVISIBLE

        if (signupMode) {
            findViewById<AppCompatTextView>(R.id.titleTextView).text = "CIAO, BELLA!"
            findViewById<LoginButton>(R.id.facebookButtonLinearLayout).setLoginText("Register with Facebook")
            findViewById<Button>(R.id.logInButton).text = "SIGN UP"
        } else {
            findViewById<AppCompatTextView>(R.id.titleTextView).text = "WELCOME BACK!"
            // Only the sign-up path reads the name field, so log-in mode removes it from the
            // layout.
            findViewById<EditText>(R.id.fullNameEditText).visibility = View.GONE
            findViewById<LoginButton>(R.id.facebookButtonLinearLayout).setLoginText("Login with Facebook")
            findViewById<Button>(R.id.logInButton).text = "LOG IN"
        }
    }

    fun backButtonClick(view: View) {
        finish()
        // Plays the reverse of the slidein/slideouttoleft pair that LoginPromptActivity uses to
        // open this screen.
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    /**
     * Checks name (sign-up only), then email, then password, and stops at the first failure with
     * one snackbar. For example, a blank email and a blank password show only the email message.
     */
    fun validate(): Boolean {
        if (signupMode) {
            if (findViewById<EditText>(R.id.fullNameEditText).text.isNullOrBlank()) {
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
                    Snackbar.make(it, "Please enter your name.", Snackbar.LENGTH_SHORT).show()
                }
                return false
            }
        }

        // Blank text fails here before isValidEmail is consulted.
        if (findViewById<EditText>(R.id.emailAddressEditText).text.isNullOrBlank() || !findViewById<EditText>(R.id.emailAddressEditText).text.toString().isValidEmail()) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
                Snackbar.make(it, "Please enter a valid email.", Snackbar.LENGTH_SHORT).show()
            }
            return false
        }

        // The password is only checked for being non-blank.
        if (findViewById<EditText>(R.id.passwordEditText).text.isNullOrBlank()) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
                Snackbar.make(it, "Please enter a password.", Snackbar.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    fun logInButtonClick(view: View) {
        if (!validate()) { return }
        // Every branch of both Parse callbacks dismisses this spinner.
        val hud = createAndShowSpinner(this)

        if (signupMode) {
            val user = User()
            // The email doubles as the username, which is why the log-in call below passes the
            // email field as the username.
            user.username = findViewById<EditText>(R.id.emailAddressEditText).text.toString()
            user.setPassword(findViewById<EditText>(R.id.passwordEditText).text.toString())
            user.setEmail(findViewById<EditText>(R.id.emailAddressEditText).text.toString())
            // New accounts get "Enable" set to true, as the Facebook path does.
            user.put("Enable", true)

            user.fullName = findViewById<EditText>(R.id.fullNameEditText).text.toString()

            // On error the user stays on this screen with an alert. Only success navigates.
            user.signUpInBackground { e ->
                hud.dismiss()
                if (e == null) {
                    goToCityList()
                } else {
                    showError("Error", "There was a problem signing you up: ${e.localizedMessage}")
                }
            }
        } else {
            ParseUser.logInInBackground(
                findViewById<EditText>(R.id.emailAddressEditText).text.toString(),
                findViewById<EditText>(R.id.passwordEditText).text.toString()
            ) { user, e ->
                hud.dismiss()
                if (user != null) {
                    goToCityList()
                } else if (e == null) {
                    showError("Error", "Sorry, there was a problem logging you in.")
                } else {
                    showError("Error", "There was a problem logging you in: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Copies the Facebook profile picture into "imageProfile". It returns without navigating if
     * there is no current user or no "facebookId". Once the spinner is shown, every outcome,
     * including a network failure, an error status or an empty body, ends in goToCityList.
     */
    fun updateFacebookProfileImage() {
        val currentUser = ParseUser.getCurrentUser() ?: return
        val facebookId = currentUser.getString("facebookId") ?: return
        val hud = createAndShowSpinner(this)

        val url = "https://graph.facebook.com/$facebookId/picture?type=large&return_ssl_resources=1"

        val client = OkHttpClient()

        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request)
            .enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    hud.dismiss()
                    goToCityList()
                }
                override fun onResponse(call: Call, response: Response) {
                    // OkHttp follows redirects by default, so these bytes are the final response
                    // body. The whole body of a successful response is read into memory.
                    val inputStream = response.body?.byteStream()
                    if (inputStream != null && response.isSuccessful) {
                        // inputStream.use closes the stream after reading. Navigation waits for
                        // the save callback, whatever its outcome.
                        val parseFile = ParseFile("profileImage.jpg", inputStream.use { it.readBytes() })
                        currentUser.put("imageProfile", parseFile)
                        currentUser.saveInBackground {
                            hud.dismiss()
                            goToCityList()
                        }
                    } else {
                        // This branch never consumes the body, so the response is closed
                        // explicitly.
                        response.close()
                        hud.dismiss()
                        goToCityList()
                    }
                }
            })
    }

    fun forgotPasswordButtonClick(view: View) {

    }

    fun showError(title: String, message: String?) {
        // A null message is shown as an empty alert body.
        alert(message ?: "", title) {
            positiveButton("OK") {  }
        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the Facebook login started in facebookButtonClick never reaches
        // its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)

    }

    fun facebookButtonClick(view: View) {
        // The spinner stays up through both the login and the Graph request. On success,
        // updateFacebookProfileImage then shows its own spinner.
        val hud = createAndShowSpinner(this, "Connecting...")

        // Only public_profile is requested, which covers the id and name fields asked for below.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, listOf("public_profile"), LogInCallback { user, err ->
            if (user == null) {
                hud.dismiss()
                showError("Error", "There was a problem connecting to Facebook")
            } else if (err != null) {
                hud.dismiss()
                showError("Error", "There was a problem connecting to Facebook")
            } else {
                val parameters = Bundle()
                parameters.putString("fields", "id,name,first_name,last_name")

                val request = GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET)
                request.callback = object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        hud.dismiss()
                        if (response.error == null) {
                            val name = response.jsonObject.getString("name")
                            val firstName = response.jsonObject.getString("first_name")
                            val lastName = response.jsonObject.getString("last_name")
                            val fullName = response.jsonObject.getString("name")
                            val facebookId = response.jsonObject.getString("id")

                            // The Facebook display name becomes the Parse username.
                            user.put("username", name)
                            if (firstName != null) { user.put("firstName", firstName) }
                            if (lastName != null) { user.put("lastName", lastName) }
                            if (fullName != null) { user.put("fullName", fullName) }

                            // updateFacebookProfileImage reads this value back, so it runs only
                            // after this save succeeds.
                            user.put("facebookId", facebookId)
                            user.put("loginType", "facebook")
                            user.put("Enable", true)

                            user.saveInBackground { err ->
                                if (err == null) {
                                    updateFacebookProfileImage()
                                } else {
                                    // The event is posted after logout completes, so listeners
                                    // observe the signed-out state.
                                    ParseUser.logOutInBackground {
                                        EventBus.getDefault().post(LogInOutEvent())
                                    }
                                    showError("Error", "Sorry, there was a problem connecting with Facebook.")
                                }
                            }
                        } else {
                            ParseUser.logOutInBackground {
                                EventBus.getDefault().post(LogInOutEvent())
                            }
                            showError("Error", "Sorry, there was a problem connecting with Facebook.")
                        }
                    }
                }
                request.executeAsync()
            }
        })
    }

    fun privacyPolicyButtonClick(view: View) {
        val url = "https://brand-site.example/app-privacy"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Called from Parse and OkHttp callbacks, including OkHttp's background thread. With CLEAR_TOP
     * and SINGLE_TOP, an existing CityListActivity is reused and activities above it, including
     * this one, are finished.
     */
    fun goToCityList() {
        val intent = Intent(this, CityListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        // Posting on the UI thread lets subscribers touch views, whichever thread called this
        // method.
        runOnUiThread {
            EventBus.getDefault().post(LogInOutEvent())
        }
    }
}
