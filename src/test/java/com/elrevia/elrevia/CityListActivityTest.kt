/*
 * Checks the first launch through Robolectric with four seeded cities: two enabled, one disabled
 * and one without the flag. A watcher records each text the splash shows while the main looper
 * advances. Afterwards the login prompt must have started, the splash must be faded out, and only
 * the enabled cities must fill the list.
 */
package com.elrevia.elrevia

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CityListActivityTest : AppTest() {
    @Before
    fun emptyBackend() = Backend.reset()

    @Test
    fun firstLaunchCyclesTheSplashThenOpensTheLoginPromptOverTheEnabledCities() {
        Backend.create("City", "name" to "Rome", "enabled" to true)
        Backend.create("City", "name" to "Paris", "enabled" to false)
        Backend.create("City", "name" to "Aspen", "enabled" to true)
        Backend.create("City", "name" to "Capri")

        // Only create runs here, so the watcher is attached before start and resume begin the
        // splash.
        val launch = launchApp(splash = true).create()
        val activity = launch.get()
        assertTrue(FacebookSdk.isInitialized())
        val shown = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.splashCityTextView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) { shown.add(text.toString()) }
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        })
        launch.start().postCreate(null).resume().visible()
        // Advances the main looper by 21 × 150 = 3150 ms, the time the splash cycle must fit in.
        ShadowLooper.idleMainLooper(21 * 150, TimeUnit.MILLISECONDS)
        // Expected: empty, each city in citiesList upper-cased, then empty again.
        assertEquals(listOf("") + activity.citiesList.map { it.toUpperCase() } + "", shown)
        assertEquals(LoginPromptActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 2 }
        assertEquals(0f, activity.findViewById<View>(R.id.splashConstraintLayout).alpha)
        // Paris is disabled and Capri has no enabled flag, so only Aspen and Rome show, in name
        // order.
        assertEquals(listOf("Aspen", "Rome"), list.descendants().filterIsInstance<TextView>().map { it.text.toString() }.toList())
    }
}
