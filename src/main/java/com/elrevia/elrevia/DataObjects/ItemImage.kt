/*
 * Groups three sizes of one picture; largest and smallest return the first non-null file in size
 * order and assert that one exists.
 */
package com.elrevia.elrevia.DataObjects

import com.parse.ParseFile

data class ItemImage(
        val thumb: ParseFile?,
        val normal: ParseFile?,
        val large: ParseFile?
) {
    fun largest() : ParseFile = large ?: normal ?: thumb!!
    fun smallest() : ParseFile = thumb ?: normal ?: large!!
}
