package com.elrevia.elrevia

/**
 * Request code for the phone permission prompt. It must differ from other request codes so results
 * can be told apart.
 */
val REQUEST_PHONE_PERMISSIONS = 450
