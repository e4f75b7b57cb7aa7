/*
 * Seeds Rome with two EAT items, Trattoria with a photo, and signs in through Parse with a chosen
 * favorites array when a test needs a user. The toggle test favorites Trattoria with the button
 * and removes it with a double tap on its photo. Meanwhile it checks the server array, the heart
 * drawable, the drawer count and an open item list's hearts. Other tests cover the favorites
 * screen reloading on resume, empty lists after the sessions end, null entries in
 * JSONArray.toList, the travel essentials grid, and every drawer entry.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrevia.elrevia.DataObjects.Category
import com.elrevia.elrevia.DataObjects.City
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.toList
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Favorites, travel essentials and the side drawer. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest : AppTest() {
    lateinit var rome: String
    lateinit var trattoria: String
    lateinit var bar: String

    @Before
    fun seed() {
        Backend.reset()
        rome = Backend.create("City", "name" to "Rome", "enabled" to true)
        trattoria = Backend.create("Item", "name" to "Trattoria", "enabled" to true, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", rome),
                "image1" to Backend.file("t.png"))
        bar = Backend.create("Item", "name" to "Bar Zeta", "enabled" to true, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", rome))
    }

    /**
     * Stores a user with the given favorite object ids and an optional profile photo, then logs in
     * with password secret.
     */
    private fun signIn(vararg favorites: String, photo: Boolean = false) {
        Backend.user("ada@example.com", "fullName" to "Ada", "favoritesArray" to JSONArray(favorites),
                "imageProfile" to if (photo) Backend.file("ada.png") else null)
        ParseUser.logIn("ada@example.com", "secret")
    }

    /**
     * include("cityPointer") fetches the city along with Trattoria.
     */
    private fun itemScreen() = Robolectric.buildActivity(ItemActivity::class.java,
            Intent().putExtra("object", ParseQuery.getQuery(Item::class.java).include("cityPointer").get(trattoria))).setup().get()

    /**
     * Reads the titles of the rows laid out now, without waiting.
     */
    private fun RecyclerView.titles(): List<String> = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.titleTextView).text.toString() }

    /**
     * Gives the single _User row's favoritesArray as JSON text, e.g. ["<id>"] after one favorite.
     */
    private fun favoritesOnServer() = Backend.find("_User").single().getJSONArray("favoritesArray").toString()

    @Test
    fun favoritingNeedsAUser() {
        // Without a user, FAVORITE THIS opens the login prompt instead.
        itemScreen().apply { tap("FAVORITE THIS") }.let {
            assertEquals(LoginPromptActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theButtonAndADoubleTapOnAPhotoToggleTheFavoriteEverywhere() {
        signIn()
        val list = Robolectric.buildActivity(ItemListActivity::class.java, Intent()
                .putExtra("object", ParseQuery.getQuery(City::class.java).get(rome)).putExtra("category", Category.EAT)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The item list is set up first, so its hearts and count can be watched while the item
        // screen changes the favorite.
        waitFor { rows.childCount == 2 }
        val item = itemScreen()
        val heart = { shadowOf(item.findViewById<ImageView>(R.id.likedImageView).drawable).createdFromResId }

        item.tap("FAVORITE THIS")
        waitFor { item.findViewById<TextView>(R.id.favoriteThisButton).text == "UNFAVORITE THIS" }
        assertEquals("[\"$trattoria\"]", favoritesOnServer())
        assertEquals(R.drawable.menu_heart_on, heart())
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.descendants()?.any { it is TextView && it.text == "Favorited!" } == true }
        assertEquals("1", list.findViewById<TextView>(R.id.favoriteCountTextView).text)
        val hearts = { (0 until 2).map { rows.getChildAt(it).findViewById<View>(R.id.likedImageView).visibility == View.VISIBLE } }
        // Row 0 is Bar Zeta and row 1 is Trattoria, so only the second heart shows.
        waitFor { hearts() == listOf(false, true) }

        val photo = item.findViewById<View>(R.id.photoPager).descendants().first { it is ImageView }
        val start = SystemClock.uptimeMillis()
        // Two down-up pairs 50 ms apart at one spot form a double tap, which removes the favorite
        // again.
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 100L to MotionEvent.ACTION_DOWN, 150L to MotionEvent.ACTION_UP)
                .forEach { (time, action) -> photo.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, 10f, 10f, 0)) }
        waitFor { item.findViewById<TextView>(R.id.favoriteThisButton).text == "FAVORITE THIS" }
        assertEquals("[]", favoritesOnServer())
        assertEquals(R.drawable.menu_heart_off, heart())
        waitFor { hearts() == listOf(false, false) && list.findViewById<TextView>(R.id.favoriteCountTextView).text == "0" }
    }

    @Test
    fun theFavoritesScreenListsTheUsersFavoritesAndReloadsOnReturn() {
        signIn(trattoria, bar)
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        val rows = screen.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.titles() == listOf("Bar Zeta", "Trattoria") }
        // Clears the favorites only on the local user; pause and resume must query again and show
        // the empty text.
        User.currentUser!!.favoritesArray = JSONArray()
        screen.pause().resume()
        waitFor { rows.adapter!!.itemCount == 0 && screen.get().findViewById<View>(R.id.emptyTextView).isShown }
    }

    @Test
    fun failedQueriesLeaveTheCitiesItemsAndFavoritesEmpty() {
        signIn(trattoria)
        val city = ParseQuery.getQuery(City::class.java).get(rome)
        // Ending the server sessions makes each screen's query fail; all three adapters must be
        // empty once no dialog is showing.
        Backend.endSessions()
        val screens = listOf(launchApp().setup().get(), Robolectric.buildActivity(ItemListActivity::class.java, Intent()
                .putExtra("object", city).putExtra("category", Category.EAT)).setup().get(), Robolectric.buildActivity(FavoritesActivity::class.java).setup().get())
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertEquals(listOf(0, 0, 0), screens.map { it.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount })
    }

    @Test
    fun favoritesSkipNullEntries() {
        // Null entries are dropped and order is kept.
        assertEquals(listOf("a", "b"), JSONArray("[\"a\", null, \"b\"]").toList<String>())
    }

    @Test
    fun travelEssentialsShowTheEnabledListsPiecesAndOpenTheirLinks() {
        val image = Backend.file("piece.png").let { "http://localhost:1337/parse/files/elrevia/" + it.getString("name") }
        val pieces = listOf("scarf", "hat").map { Backend.create("KeyPiece", "name" to it, "url" to "shop.example/$it", "imageUrl" to image) }
        val old = Backend.create("KeyPiece", "name" to "old", "imageUrl" to image)
        // The disabled travelEssentials list must be ignored, so only scarf and hat show.
        Backend.create("List", "name" to "travelEssentials", "enabled" to false, "itemArray" to JSONArray(listOf(old)))
        Backend.create("List", "name" to "travelEssentials", "enabled" to true, "itemArray" to JSONArray(pieces))

        val screen = Robolectric.buildActivity(TravelEssentialsActivity::class.java).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for both cells and all their images to load.
        waitFor { grid.childCount == 2 && grid.descendants().filterIsInstance<ImageView>().all { it.isLoaded() } }
        grid.getChildAt(0).performClick()
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("http://shop.example/"))
    }

    @Test
    fun theDrawerShowsTheUserAndOpensEachPlace() {
        signIn(trattoria, bar, photo = true)
        val cities = launchApp().setup().get()
        val drawer = cities.findViewById<View>(R.id.drawerLayout)
        // The drawer shows the name, both favorite counts, the logout label and the version line.
        assertEquals(listOf("Ada", "2", "2", "Logout", "Version 1.0.1 (4)"), listOf(R.id.nameTextView, R.id.favoriteCountTextView,
                R.id.favoritesCountTextView2, R.id.logoutTextView, R.id.versionTextView).map { cities.findViewById<TextView>(it).text.toString() })
        loaded(cities.findViewById(R.id.profilePhotoImageView))

        cities.tap("Menu")
        cities.tap("Locations")
        // Locations starts nothing and closes the drawer.
        assertEquals(null, shadowOf(cities).nextStartedActivity)
        assertTrue(!(drawer as androidx.drawerlayout.widget.DrawerLayout).isDrawerOpen(androidx.core.view.GravityCompat.START))
        cities.tap("Menu")
        // After reopening the drawer, each entry's tap must start its screen.
        for ((entry, screen) in listOf("Favorites" to FavoritesActivity::class, "Travel Essentials" to TravelEssentialsActivity::class,
                        "About" to AboutActivity::class)) {
            cities.tap(entry)
            assertEquals(screen.java.name, shadowOf(cities).nextStartedActivity.component!!.className)
        }
        // Privacy Policy opens a web page, and Support starts an ACTION_SENDTO email to a single
        // address.
        cities.tap("Privacy Policy")
        assertEquals("https://travelblog.example/app-privacy", shadowOf(cities).nextStartedActivity.dataString)
        cities.tap("Support")
        shadowOf(cities).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("app@travelblog.example", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        }
    }
}
