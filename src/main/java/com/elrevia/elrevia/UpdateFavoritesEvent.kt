package com.elrevia.elrevia

/**
 * Carries no data; the class alone identifies this event.
 */
class UpdateFavoritesEvent
