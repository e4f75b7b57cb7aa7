/*
 * Parse user subclass whose profile properties read their stored fields and write through
 * putOrRemove. Favorites are kept as an array of object ids, and likesObject scans that array to
 * decide whether a given object is favorited.
 */
package com.elrevia.elrevia.DataObjects

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.elrevia.elrevia.Helpers.putOrRemove
import org.json.JSONArray

@ParseClassName("_User")
class User : ParseUser() {
    var firstName: String?
        get() = getString("firstName")
        set(value) = putOrRemove("firstName", value)

    var lastName: String?
        get() = getString("lastName")
        set(value) = putOrRemove("lastName", value)

    var fullName: String?
        get() = getString("fullName")
        set(value) = putOrRemove("fullName", value)

    var favoritesArray: JSONArray?
        get() = getJSONArray("favoritesArray")
        set(value) = putOrRemove("favoritesArray", value)

    var imageProfile: ParseFile?
        get() = getParseFile("imageProfile")
        set(value) = putOrRemove("imageProfile", value)

    var imageProfileThumb: ParseFile?
        get() = getParseFile("imageProfileThumb")
        set(value) = putOrRemove("imageProfileThumb", value)

    // Check if object with specified id is present in user's favorites
    fun likesObject(item: ParseObject?): Boolean {
        // Compares each element with the item's objectId, so ["a1","b2"] with id "b2" returns true
        // on the second pass; a missing array gives false.
        favoritesArray?.let {
            for (i in 0 until it.length()) {
                if (it.getString(i) == item?.objectId)
                    return true
            }
        }

        return false
    }

    /**
     * currentUser is null when nobody is logged in or when the current user is not a User
     * instance.
     */
    companion object {
        // Easy Access to ParseUser's static property with casting
        val currentUser: User? get() = getCurrentUser() as? User
    }
}
