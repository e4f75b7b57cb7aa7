/*
 * Sets up the process-wide application: it registers Parse subclasses, connects Parse using string
 * resources, starts crash reporting, logs a launch event and enables Facebook login through Parse.
 * firstLaunch stays true until CityListActivity runs its splash, so the splash shows once per
 * process.
 */
package com.elrevia.elrevia

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.parse.Parse
import com.parse.ParseFacebookUtils
import com.parse.ParseObject
import com.elrevia.elrevia.DataObjects.City
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.KeyPiece
import com.elrevia.elrevia.DataObjects.User

import io.fabric.sdk.android.Fabric

class App : MultiDexApplication() {

    var firstLaunch = true
    val context: Context
        get() = this

    override fun onCreate() {

        super.onCreate()
        // Set first, so App.instance works anywhere once the process has started.
        instance = this

        // The subclasses are registered before Parse.initialize so that queries return these
        // types.
        ParseObject.registerSubclass(User::class.java)
        ParseObject.registerSubclass(City::class.java)
        ParseObject.registerSubclass(Item::class.java)
        ParseObject.registerSubclass(KeyPiece::class.java)

        // Initialize Parse
        Parse.initialize(Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        )

        Fabric.with(this, Crashlytics())


        Answers.getInstance().logCustom(CustomEvent("Launch"))

        ParseFacebookUtils.initialize(this)

    }

    companion object {

        lateinit var instance: App
            private set
    }
}
