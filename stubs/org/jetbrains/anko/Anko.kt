// Stand-in for Anko commons, which no registry here serves: only the members this app calls,
// doing their work with plain Android intents, an AlertDialog and TextView's own colour setter.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView

/** Opens the url in whatever app views it; false when none can. */
fun Context.browse(url: String): Boolean = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Calls the number straight away; the caller holds CALL_PHONE. */
fun Context.makeCall(number: String): Boolean = start(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))

/** Opens a new email to the address in the user's mail app. */
fun Context.email(email: String, subject: String = "", text: String = ""): Boolean =
        start(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text))

private fun Context.start(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

class AlertBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
        AlertBuilder(this).apply {
            builder.setMessage(message)
            title?.let { builder.setTitle(it) }
            init?.invoke(this)
        }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
