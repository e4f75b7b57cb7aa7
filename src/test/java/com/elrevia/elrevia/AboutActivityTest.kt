/*
 * Robolectric test that AboutActivity shows its About text inside the view with id viewStub, keeps
 * the start drawer closed, and that tapping Menu opens the drawer showing "Not logged in".
 */
package com.elrevia.elrevia

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest : AppTest() {
    @Test
    fun aboutOpensInsideTheDrawerAndTheMenuButtonOpensIt() {
        // Checks that App.instance is the application Robolectric created, before any activity is
        // built.
        assertSame(App.instance, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertTrue(drawer.findViewById<android.view.View>(R.id.viewStub).withText("About").isShown)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        activity.tap("Menu")
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(drawer.withText("Not logged in").isShown)
    }
}
