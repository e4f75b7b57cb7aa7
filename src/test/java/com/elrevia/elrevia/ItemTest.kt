/*
 * Runs under Robolectric and checks the rules Item derives from its raw fields, the httpified
 * helper, picture clearing in three list adapters, and which sections ItemActivity hides. The
 * first three tests build unsaved Items in memory and need no server. The others share the local
 * backend: each starts with Backend.reset, creates its rows over REST, reads them back through a
 * Parse query and only then builds the adapter or activity. AppTest's endProcess runs after each
 * test so that the next App starts Parse and EventBus afresh.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elrevia.elrevia.DataObjects.Category
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.ItemImage
import com.elrevia.elrevia.DataObjects.KeyPiece
import com.elrevia.elrevia.Helpers.httpified
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the item list and the item screen rest on, and the sections the screen hides. */
@RunWith(RobolectricTestRunner::class)
class ItemTest : AppTest() {
    /**
     * Builds an unsaved Item whose fields are put one by one, so each case sets only what it
     * names.
     */
    private fun item(vararg fields: Pair<String, Any>) = Item().apply { fields.forEach { put(it.first, it.second) } }

    @Test
    fun categoryFallsBackToEatAndContactsCountOnlyWhenGiven() {
        // Index 3 maps to WEAR, while an index past the known categories (9) and no index at all
        // both give EAT.
        assertEquals(Category.WEAR, item("categoryIndex" to 3).category)
        assertEquals(Category.EAT, item("categoryIndex" to 9).category)
        assertEquals(Category.EAT, item().category)

        // An empty string and "N/A" count as no phone, so only "555" gives true.
        assertEquals(listOf(false, false, false, true), listOf(item(), item("phone" to ""), item("phone" to "N/A"), item("phone" to "555")).map { it.hasPhone })
        // The lowercase "n/a" also counts as no URL.
        assertEquals(listOf(false, false, true), listOf(item(), item("url" to "n/a"), item("url" to "site.example")).map { it.hasURL })
        // A real link alone is not enough: hasRSLink also needs categoryIndex 2, and "N/A" with
        // index 2 still gives false.
        assertEquals(listOf(false, false, true), listOf(item("rsLink" to "book.example"), item("rsLink" to "N/A", "categoryIndex" to 2),
                item("rsLink" to "book.example", "categoryIndex" to 2)).map { it.hasRSLink })
    }

    @Test
    fun httpifiedAddsTheSchemeOnlyWhereMissingAndDropsShortText() {
        assertEquals("http://www.site.example", "www.site.example".httpified)
        assertEquals("HTTPS://site.example", "HTTPS://site.example".httpified)
        // Four letters give an empty string, just as blank text does.
        assertEquals("", "abcd".httpified)
        assertEquals("", "      ".httpified)
    }

    @Test
    fun imagesKeepOnlyTheFilledSlotsInOrder() {
        // Only slots 2 and 5 are filled, so all other slots must drop out of images.
        val large = ParseFile("2.png", byteArrayOf(2))
        val thumb = ParseFile("5.png", byteArrayOf(5))
        val images = item("image2Large" to large, "image5Thumb" to thumb).images
        // ItemImage takes the thumbnail first and the large file third, and the order of the list
        // follows the slot numbers.
        assertEquals(listOf(ItemImage(null, null, large), ItemImage(thumb, null, null)), images)
        // largest() falls back to a smaller size, so slot 5, which has only a thumbnail, returns
        // that thumbnail.
        assertEquals(listOf(large, thumb), images.map { it.largest() })
    }

    /**
     * Binds row 0, waits until Picasso has loaded its picture, then rebinds the same holder to row
     * 1, which has no picture, and returns what the view shows afterwards.
     */
    private fun <H : RecyclerView.ViewHolder> RecyclerView.Adapter<H>.pictureAfterRebinding(imageView: (H) -> ImageView): Drawable? {
        val holder = onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        onBindViewHolder(holder, 0)
        // loaded waits up to 15 seconds by default and fails with "timed out" after that.
        loaded(imageView(holder))
        onBindViewHolder(holder, 1)
        return imageView(holder).drawable
    }

    @Test
    fun aRecycledCellDropsThePictureOfItsLastRow() {
        Backend.reset()
        Backend.create("Item", "name" to "A", "image1" to Backend.file("a.png"))
        Backend.create("Item", "name" to "B")
        // Sorting by name puts A, the item with the image, at index 0.
        val items = ParseQuery.getQuery(Item::class.java).orderByAscending("name").find()
        // The first key piece points at item A's uploaded file, and the second has no imageUrl.
        val pieces = listOf(KeyPiece().apply { put("imageUrl", items[0].image1!!.url) }, KeyPiece())
        val context = RuntimeEnvironment.getApplication()
        // null means the adapter cleared row 0's picture when the holder was rebound to a row
        // without one.
        assertEquals(null, ItemListAdapter(context).apply { this.items = items }.pictureAfterRebinding { it.imageView })
        assertEquals(null, TravelEssentialsActivity.TravelEssentialsAdapter(context).apply { keyPieces = pieces }.pictureAfterRebinding { it.imageView })
        assertEquals(null, ItemActivity.KeyPiecesAdapter(context).apply { keyPieces = pieces }.pictureAfterRebinding { it.imageView })
    }

    private fun screen(id: String): ItemActivity {
        // The include fetches the city along with the item, and the item goes to ItemActivity as
        // the "object" extra.
        val item = ParseQuery.getQuery(Item::class.java).include("cityPointer").get(id)
        // setup() runs create, start and resume, so the sections are already laid out when the
        // test looks at them.
        return Robolectric.buildActivity(ItemActivity::class.java, Intent().putExtra("object", item)).setup().get()
    }

    /**
     * Counts INVISIBLE and GONE alike as hidden.
     */
    private fun ItemActivity.hidden(vararg ids: Int) = ids.map { findViewById<View>(it).visibility != View.VISIBLE }

    @Test
    fun aStayWithABookingLinkBooksAndHidesTheSectionsItLacks() {
        Backend.reset()
        // Index 2 with a link makes hasRSLink true, and the two filled image slots give two
        // photos.
        val id = Backend.create("Item", "name" to "Hotel Sole", "categoryIndex" to 2, "rsLink" to "book.example/sole",
                "image1" to Backend.file("1.png"), "image3Large" to Backend.file("3.png"))
        val hotel = screen(id)
        assertEquals("BOOK IT", hotel.findViewById<android.widget.Button>(R.id.favoriteThisButton).text)
        // With no phone, url, address, location or key pieces, all ten of these views must be
        // hidden.
        assertEquals(List(10) { true }, hotel.hidden(R.id.contactHeaderTextView, R.id.contactPhoneButton, R.id.contactWebsiteButton,
                R.id.viewThePostButton, R.id.contactSectionSeparator, R.id.locationHeaderTextView, R.id.locationTextView,
                R.id.mapView, R.id.keyPieceRecyclerView, R.id.keyPieceSectionSeparator))
        assertEquals(2, hotel.findViewById<ViewPager>(R.id.photoPager).adapter!!.count)
        // The indicator shows here because the pager has two pages.
        assertTrue(hotel.findViewById<View>(R.id.pageIndicator).isShown)
        hotel.tap("BOOK IT")
        assertEquals("http://book.example/sole", shadowOf(hotel).nextStartedActivity.dataString)
    }

    @Test
    fun wearLinksThroughViewThePostAndAPlaceWithoutAddressStillHasItsMap() {
        Backend.reset()
        // The location is sent in Parse's REST GeoPoint form, and the address is "N/A".
        val id = Backend.create("Item", "name" to "Boutique", "categoryIndex" to 3, "url" to "post.example/1", "phone" to "555",
                "address" to "N/A", "location" to ParseGeoPoint(41.9, 12.5).let { org.json.JSONObject(mapOf("__type" to "GeoPoint", "latitude" to it.latitude, "longitude" to it.longitude)) })
        val boutique = screen(id)
        // For WEAR, the url goes through View The Post rather than the website button, and the map
        // shows from the location alone while both location texts stay hidden.
        assertEquals(listOf(true, false, true, false, true, true, false), boutique.hidden(R.id.contactHeaderTextView, R.id.contactPhoneButton,
                R.id.contactWebsiteButton, R.id.viewThePostButton, R.id.locationHeaderTextView, R.id.locationTextView, R.id.mapView))
        // With no images, the page indicator is not shown.
        assertFalse(boutique.findViewById<View>(R.id.pageIndicator).isShown)
        boutique.tap("VIEW THE POST")
        assertEquals("http://post.example/1", shadowOf(boutique).nextStartedActivity.dataString)
    }
}
