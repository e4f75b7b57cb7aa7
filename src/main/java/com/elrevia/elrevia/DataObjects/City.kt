/*
 * Read-only Parse model of a city record; each property reads its stored field on every access and
 * is null when the field is absent.
 */
package com.elrevia.elrevia.DataObjects

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject

@ParseClassName("City")
class City : ParseObject() {
    /**
     * Model properties
     */
    val name: String?
        get() = getString("name")
    val image: ParseFile?
        get() = getParseFile("image")
    val description: String?
        get() = getString("description")
}
