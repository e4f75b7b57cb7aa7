/*
 * Seeds two enabled cities, a key piece and five items, then walks the browse screens through
 * Robolectric. The items include a disabled one, one in Paris and one in the STAY category, so the
 * filters can be checked. openRome taps the second city row and builds the CityActivity that the
 * tap started. The tests check the city screen's square category buttons, the item list's
 * filtering and category switching, and the item screen's fields, links and phone-permission flow.
 */
package com.elrevia.elrevia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elrevia.elrevia.DataObjects.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the city list through a city and its item list to an item. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    /**
     * Rome's object id, matched against the City passed on to the item list.
     */
    lateinit var rome: String

    @Before
    fun seed() {
        Backend.reset()
        rome = Backend.create("City", "name" to "Rome", "enabled" to true, "description" to "The eternal city.", "image" to Backend.file("rome.png"))
        val paris = Backend.create("City", "name" to "Paris", "enabled" to true)
        // The piece's imageUrl is built from the stored file's name so that its image can load.
        val piece = Backend.create("KeyPiece", "name" to "Scarf", "url" to "shop.example/scarf", "imageUrl" to "http://localhost:1337/parse/files/elrevia/" + Backend.file("scarf.png").getString("name"))
        // Trattoria is the only item with approval, a description, contacts and a key piece, so
        // every field check uses it.
        Backend.create("Item", "name" to "Trattoria", "enabled" to true, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", rome),
                "wlfkApproved" to true, "description" to "Pasta.", "phone" to "+39 06 1234", "url" to "trattoria.example",
                "address" to "Via Roma 1", "image1Thumb" to Backend.file("t.png"),
                "keyPiecesArray" to org.json.JSONArray(listOf(Backend.pointer("KeyPiece", piece))))
        Backend.create("Item", "name" to "Bar Zeta", "enabled" to true, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", rome))
        // Closed is disabled and Bistro belongs to Paris, so neither may show in Rome's EAT list;
        // Hotel Sole, category 2, is the STAY item.
        Backend.create("Item", "name" to "Closed", "enabled" to false, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", rome))
        Backend.create("Item", "name" to "Bistro", "enabled" to true, "categoryIndex" to 0, "cityPointer" to Backend.pointer("City", paris))
        Backend.create("Item", "name" to "Hotel Sole", "enabled" to true, "categoryIndex" to 2, "cityPointer" to Backend.pointer("City", rome),
                "rsLink" to "booking.example/sole")
    }

    private fun RecyclerView.rows(): List<View> {
        // Waits until every adapter row is a laid-out child, so indexes into rows match the data.
        waitFor { childCount > 0 && adapter!!.itemCount == childCount }
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun RecyclerView.titles() = rows().map { it.findViewById<TextView>(R.id.titleTextView).text.toString() }

    private fun openRome(): CityActivity {
        val list = launchApp().setup().get()
        // With Paris first, index 1 is Rome.
        list.findViewById<RecyclerView>(R.id.recyclerView).rows()[1].performClick()
        return list.opened<CityActivity>().setup().windowFocusChanged(true).get()
    }

    @Test
    fun aTappedCityShowsItsScreenAndItsSquareCategoryButtonsOpenItsItemList() {
        val city = openRome()
        assertEquals("Welcome to Rome", city.findViewById<TextView>(R.id.titleTextView).text)
        assertEquals("The eternal city.", city.findViewById<TextView>(R.id.descriptionTextView).text)
        loaded(city.findViewById(R.id.imageView))
        // Forces a new layout pass and runs it so the buttons have measured sizes.
        city.window.decorView.requestLayout()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val half = city.findViewById<View>(R.id.buttonsLayout).width / 2
        for (id in listOf(R.id.eatButton, R.id.playButton, R.id.stayButton, R.id.wearButton, R.id.shopButton, R.id.relaxButton)) {
            // Each of the six category buttons must be square and half as wide as buttonsLayout; a
            // 600 px layout gives 300 by 300.
            assertEquals(listOf(half, half), city.findViewById<View>(id).let { listOf(it.width, it.height) })
        }

        city.tap("STAY")
        val intent = shadowOf(city).peekNextStartedActivity()
        assertEquals(ItemListActivity::class.java.name, intent.component!!.className)
        // STAY passes the Category enum and the city as a parcelable whose objectId is Rome's.
        assertEquals(Category.STAY, intent.getSerializableExtra("category"))
        assertEquals(rome, (intent.getParcelableExtra<com.elrevia.elrevia.DataObjects.City>("object"))!!.objectId)
        city.tap("Back")
        assertTrue(city.isFinishing)
        // Both Back and Cities close the city screen.
        assertTrue(openRome().apply { tap("Cities") }.isFinishing)
    }

    @Test
    fun theItemListShowsTheCitysEnabledItemsOfTheChosenCategory() {
        val city = openRome()
        city.tap("EAT")
        val items = city.opened<ItemListActivity>().setup().get()
        val list = items.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("Rome", items.findViewById<TextView>(R.id.titleTextView).text)
        // Only Rome's enabled EAT items appear, with Bar Zeta first.
        assertEquals(listOf("Bar Zeta", "Trattoria"), list.titles())
        val (bar, trattoria) = list.rows()
        assertEquals(View.GONE, bar.findViewById<View>(R.id.approvedImageView).visibility)
        assertEquals(View.VISIBLE, trattoria.findViewById<View>(R.id.approvedImageView).visibility)
        // No user is logged in, so the heart is INVISIBLE; the approved mark is GONE only for the
        // unapproved item.
        assertEquals(View.INVISIBLE, trattoria.findViewById<View>(R.id.likedImageView).visibility)
        assertEquals("Pasta.", trattoria.findViewById<TextView>(R.id.descriptionTextView).text)
        loaded(trattoria.findViewById(R.id.imageView))

        val red = items.getColor(R.color.color_red_gray_clickable)
        // Only the selected category's label has the red clickable color.
        val colors = { listOf("EAT", "PLAY", "STAY", "WEAR", "SHOP", "RELAX").map { (items.window.decorView.withText(it) as TextView).currentTextColor == red } }
        assertEquals(listOf(true, false, false, false, false, false), colors())
        items.tap("STAY")
        assertEquals(listOf(false, false, true, false, false, false), colors())
        assertEquals(listOf("Hotel Sole"), list.titles())
        items.tap("WEAR")
        // WEAR has no Rome items, so the adapter empties and the empty text shows.
        waitFor { list.adapter!!.itemCount == 0 && items.findViewById<View>(R.id.emptyTextView).isShown }

        items.tap("EAT")
        // Back on EAT, row 1 is Trattoria again.
        list.rows()[1].performClick()
        assertEquals("Trattoria", items.opened<ItemActivity>().setup().get().findViewById<TextView>(R.id.nameTextView).text)
        items.tap("Cities")
        assertEquals(CityListActivity::class.java.name, shadowOf(items).nextStartedActivity.component!!.className)
    }

    @Test
    fun theItemScreenShowsTheItemAndItsContacts() {
        val city = openRome()
        city.tap("EAT")
        val items = city.opened<ItemListActivity>().setup().get()
        items.findViewById<RecyclerView>(R.id.recyclerView).rows()[1].performClick()
        val item = items.opened<ItemActivity>().setup().get()
        val text = { id: Int -> item.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("Trattoria", "Rome", "Pasta.", "FAVORITE THIS", "Via Roma 1", "+39 06 1234"),
                listOf(R.id.nameTextView, R.id.cityTextView, R.id.descriptionTextView, R.id.favoriteThisButton, R.id.locationTextView, R.id.contactPhoneButton).map(text))
        assertTrue(item.findViewById<View>(R.id.approvedImageView).isShown)
        // A single photo gives a one-page pager, and the page indicator stays INVISIBLE.
        assertEquals(1, item.findViewById<ViewPager>(R.id.photoPager).adapter!!.count)
        assertEquals(View.INVISIBLE, item.findViewById<View>(R.id.pageIndicator).visibility)
        assertTrue(item.findViewById<View>(R.id.mapView).visibility == View.GONE)

        val pieces = item.findViewById<RecyclerView>(R.id.keyPieceRecyclerView)
        loaded(pieces.rows()[0] as ImageView)
        pieces.rows()[0].performClick()
        assertEquals("http://shop.example/scarf", shadowOf(item).nextStartedActivity.dataString)
        item.tap("Via Roma 1")
        shadowOf(item).nextStartedActivity.let {
            // The address becomes a geo: query with spaces turned into +, aimed at one maps
            // package.
            assertEquals("geo:0,0?q=Via+Roma+1", it.dataString)
            assertEquals("com.google.android.apps.maps", it.`package`)
        }
        item.tap("WEBSITE")
        assertEquals("http://trattoria.example", shadowOf(item).nextStartedActivity.dataString)

        item.tap("+39 06 1234")
        // Tapping the phone first requests only CALL_PHONE; the ACTION_CALL tel: intent starts
        // only after the grant reaches onRequestPermissionsResult.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(item).lastRequestedPermission.requestedPermissions.single())
        shadowOf(item.application).grantPermissions(Manifest.permission.CALL_PHONE)
        item.onRequestPermissionsResult(REQUEST_PHONE_PERMISSIONS, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(item).nextStartedActivity.let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:+39 06 1234", it.dataString)
        }
        item.tap("Back")
        assertTrue(item.isFinishing)
    }
}
