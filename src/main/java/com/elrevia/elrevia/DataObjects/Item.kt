/*
 * Read-only Parse model of a listing item that turns stored fields into ready-to-show values. Raw
 * fields are read on each access, and derived properties build on them: category maps the stored
 * index onto Category, images gathers up to six image slots into ItemImage groups, and the has*
 * flags decide whether a phone, link, rs link or key pieces count as present. Nothing is cached,
 * so each derived call reads the underlying fields again.
 */
package com.elrevia.elrevia.DataObjects

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.elrevia.elrevia.Helpers.httpified
import org.json.JSONArray

@ParseClassName("Item")
class Item : ParseObject() {
    /**
     * Basic Getters
     */
    val name: String?
        get() = getString("name")
    val phone: String?
        get() = getString("phone")
    /**
     * Returned after httpified when the field exists and null otherwise, so hasURL tests the
     * converted value rather than the stored string.
     */
    val url: String?
        get() = getString("url")?.httpified
    val address: String?
        get() = getString("address")
    val wlfkApproved: Boolean?
        get() = getBoolean("wlfkApproved")
    /**
     * The as? cast yields null when the pointer is missing or holds an object that is not a City,
     * instead of throwing.
     */
    val city: City?
        get() = getParseObject("cityPointer") as? City

    /**
     * Maps indices 0–5 to their Category; any other value, such as 9 or -1, falls back to EAT,
     * whereas Category.fromInt returns null for the same input.
     */
    val category : Category get() = when (categoryIndex) {
        0 -> Category.EAT
        1 -> Category.PLAY
        2 -> Category.STAY
        3 -> Category.WEAR
        4 -> Category.SHOP
        5 -> Category.RELAX
        else -> Category.EAT
    }
    /**
     * Raw stored index; hasRSLink compares it directly with Category.STAY.categoryIndex, so it
     * skips the EAT fallback of category.
     */
    val categoryIndex: Int
        get() = getInt("categoryIndex")
    /**
     * Location Methods
     */
    val location: ParseGeoPoint?
        get() = getParseGeoPoint("location")
    /**
     * Stay Getters
     */
    val rsLink: String?
        get() = getString("rsLink")?.httpified
    /**
     * Description Getters
     */
    val description: String?
        get() = getString("description")
    val keyPieceName: String?
        get() = getString("keyPieceName")
    /**
     * hasKeyPieces treats a missing array the same as an empty one, counting it as length 0.
     */
    val keyPiecesArray: JSONArray?
        get() = getJSONArray("keyPiecesArray")
    /**
     * Image collection
     */
    val image1: ParseFile?
        get() = getParseFile("image1")
    val image1Thumb: ParseFile?
        get() = getParseFile("image1Thumb")
    val image1Large: ParseFile?
        get() = getParseFile("image1Large")
    val image1Filename: String?
        get() = getString("image1Filename")

    val image2: ParseFile?
        get() = getParseFile("image2")
    val image2Thumb: ParseFile?
        get() = getParseFile("image2Thumb")
    val image2Large: ParseFile?
        get() = getParseFile("image2Large")
    val image2Filename: String?
        get() = getString("image2Filename")

    val image3: ParseFile?
        get() = getParseFile("image3")
    val image3Thumb: ParseFile?
        get() = getParseFile("image3Thumb")
    val image3Large: ParseFile?
        get() = getParseFile("image3Large")
    val image3Filename: String?
        get() = getString("image3Filename")

    val image4: ParseFile?
        get() = getParseFile("image4")
    val image4Thumb: ParseFile?
        get() = getParseFile("image4Thumb")
    val image4Large: ParseFile?
        get() = getParseFile("image4Large")
    val image4Filename: String?
        get() = getString("image4Filename")

    val image5: ParseFile?
        get() = getParseFile("image5")
    val image5Thumb: ParseFile?
        get() = getParseFile("image5Thumb")
    val image5Large: ParseFile?
        get() = getParseFile("image5Large")
    val image5Filename: String?
        get() = getString("image5Filename")

    val image6: ParseFile?
        get() = getParseFile("image6")
    val image6Thumb: ParseFile?
        get() = getParseFile("image6Thumb")
    val image6Large: ParseFile?
        get() = getParseFile("image6Large")
    val image6Filename: String?
        get() = getString("image6Filename")

    /**
     * Images computed Collection
     */
    val images: List<ItemImage> get() = ArrayList<ItemImage>().also {
        // Slots are checked in order 1 to 6, and a slot is added when any of its three files
        // exists, so empty slots leave no gap: with only slots 1 and 4 filled, the list has two
        // entries and slot 4 sits at index 1. Each added ItemImage has at least one non-null file,
        // so largest() and smallest() always find one.
        if (image1 != null || image1Thumb != null || image1Large != null) {
            // Arguments go in the order thumb, normal, large to match ItemImage; the plain imageN
            // field is the normal size.
            it.add(ItemImage(image1Thumb, image1, image1Large))
        }
        if (image2 != null || image2Thumb != null || image2Large != null) {
            it.add(ItemImage(image2Thumb, image2, image2Large))
        }
        if (image3 != null || image3Thumb != null || image3Large != null) {
            it.add(ItemImage(image3Thumb, image3, image3Large))
        }
        if (image4 != null || image4Thumb != null || image4Large != null) {
            it.add(ItemImage(image4Thumb, image4, image4Large))
        }
        if (image5 != null || image5Thumb != null || image5Large != null) {
            it.add(ItemImage(image5Thumb, image5, image5Large))
        }
        if (image6 != null || image6Thumb != null || image6Large != null) {
            it.add(ItemImage(image6Thumb, image6, image6Large))
        }
    }
    /**
     * Get info about the Item
     */
    val hasPhone: Boolean
        get() = phone != null && phone!!.isNotEmpty() && phone!!.toLowerCase() != "n/a"

    /**
     * Like hasPhone, rejects null, empty and "n/a" in any letter case, so "N/A" gives false and
     * any other non-empty value gives true.
     */
    val hasURL: Boolean
        get() = url != null && url!!.isNotEmpty() && url!!.toLowerCase() != "n/a"

    /**
     * The link only counts for STAY items and must be longer than three characters. "n/a" in any
     * letter case is treated as absent.
     */
    val hasRSLink: Boolean
        get() = rsLink != null && rsLink!!.length > 3 && rsLink!!.toLowerCase() != "n/a" && categoryIndex == Category.STAY.categoryIndex


    // 'key pieces' is a jsonarray
    val hasKeyPieces: Boolean
        get() = keyPiecesArray?.length() ?: 0 > 0
}
