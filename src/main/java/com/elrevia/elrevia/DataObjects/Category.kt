/*
 * Fixed numbering of item categories; fromInt looks up a category by its stored index through a
 * map built once, returning null for unknown indices.
 */
package com.elrevia.elrevia.DataObjects

enum class Category(val categoryIndex: Int) {
    EAT(0), // categoryIndex: 0
    PLAY(1), // categoryIndex: 1
    STAY(2), // categoryIndex: 2
    WEAR(3), // categoryIndex: 3
    SHOP(4), // categoryIndex: 4
    RELAX(5);// categoryIndex: 5

    companion object {
        private val map = values().associateBy(Category::categoryIndex)
        fun fromInt(categoryIndex: Int) = map[categoryIndex]
    }
}
