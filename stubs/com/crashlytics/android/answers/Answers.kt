// Plain stand-in for the Answers kit of Fabric: custom events go to the log, nowhere else.
package com.crashlytics.android.answers

import android.util.Log

import io.fabric.sdk.android.Kit

class CustomEvent(val eventName: String)

class Answers : Kit() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", event.eventName)
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance(): Answers = instance
    }
}
