package com.elrevia.elrevia.Controls

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.facebook.login.widget.LoginButton

/**
 * The login screen's Facebook button. A tap runs only the layout's onClick, LoginActivity's
 * facebookButtonClick, which logs in through ParseFacebookUtils: LoginButton's own login would
 * hand off to Facebook a second time.
 */
class FacebookLoginButton(context: Context, attrs: AttributeSet?) : LoginButton(context, attrs) {
    override fun getNewLoginClickListener(): LoginClickListener = object : LoginClickListener() {
        override fun onClick(view: View) = callExternalOnClickListener(view)
    }
}
