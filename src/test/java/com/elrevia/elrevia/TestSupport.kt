package com.elrevia.elrevia

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The first shown view under this one whose text is [text], as a person finds a button. */
fun View.withText(text: String): View = descendants().first { it is TextView && it.text.toString() == text && it.isShown }

fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}

/** Taps the view and lets a second of frames pass; Robolectric draws nothing, so each frame runs computeScroll. */
fun Activity.tap(text: String) {
    window.decorView.withText(text).performClick()
    repeat(60) {
        window.decorView.descendants().forEach { it.computeScroll() }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
}

/** Runs the main looper, as the device would, until [done] holds; the backend answers on other threads. */
fun waitFor(seconds: Long = 15, done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
