/*
 * Entry screen with three choices. Log-in and sign-up both open LoginActivity, passing the
 * "signup" extra as false or true to select its mode. Skip goes straight to CityListActivity
 * without signing in.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class LoginPromptActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_prompt)
    }

    fun logInButtonClick(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("signup", false)
        startActivity(intent)
        // Slides the login screen in from the right. LoginActivity reverses this animation on
        // back.
        overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)
    }

    fun signUpButtonClick(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("signup", true)
        startActivity(intent)
        overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)
    }

    fun skipButtonClick(view: View) {
        val intent = Intent(this, CityListActivity::class.java)
        // Reuses an existing CityListActivity and finishes activities above it rather than
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
