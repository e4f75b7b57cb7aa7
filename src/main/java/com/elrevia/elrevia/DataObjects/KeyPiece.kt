/*
 * Read-only Parse model of a key piece record. Its two single-link fields, url and imageUrl, pass
 * through httpified when present, while imageUrls comes back as the raw JSON array without that
 * step.
 */
package com.elrevia.elrevia.DataObjects

import com.parse.ParseClassName
import com.parse.ParseObject
import com.elrevia.elrevia.Helpers.httpified
import org.json.JSONArray

@ParseClassName("KeyPiece")
class KeyPiece : ParseObject() {
    /**
     * Properties
     */
    val name: String?
        get() = getString("name")
    val url: String?
        get() = getString("url")?.httpified
    val imageUrl: String?
        get() = getString("imageUrl")?.httpified
    val designerName: String?
        get() = getString("designerName")
    val productId: String?
        get() = getString("productId")
    val imageUrls: JSONArray?
        get() = getJSONArray("imageUrls")
}
