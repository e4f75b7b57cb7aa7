/*
 * Small helpers shared across the app: string cleanup and validation, dp-to-pixel and bitmap
 * scaling, Parse and JSON conversions, view inflation, and two KProgressHUD builders. The HUD
 * builders share the two color resources declared near them and resolve them through ContextCompat
 * on each call. Each builder returns a HUD that is already shown; the caller keeps it and
 * dismisses it, except that the checkmark one also dismisses itself.
 */
package com.elrevia.elrevia.Helpers

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.ParseObject
import com.elrevia.elrevia.R

import org.json.JSONArray

/* Strings */
val String.stripped: String
  get() = this.replace("[^0-9]".toRegex(), "")

val String.httpified: String
  get() = if (this.isNotBlank() && this.length >= 5)
    if (!this.startsWith("http", ignoreCase = true)) {
      "http://$this"
    } else {
      this
    }
  else ""

inline fun String.isValidEmail(): Boolean {
  return !TextUtils.isEmpty(this) &&
    Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/* Ints */
inline fun Int.toPxFromDp(context: Context): Int =
  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    this.toFloat(), context.resources.displayMetrics).toInt()


/**
 * Fits the bitmap inside maxWidth×maxHeight while keeping its aspect ratio. A 400×200 image with
 * bounds 100×100 has ratio 2; 100/100 is not above 2, so the height becomes 100/2 = 50 and the
 * result is 100×50. If either bound is zero or negative, the same bitmap is returned. Bounds
 * larger than the image scale it up.
 */
fun Bitmap.resized(maxWidth: Float, maxHeight: Float): Bitmap {
  var ow = maxWidth
  var oh = maxHeight
  var image = this

  if (oh > 0 && ow > 0) {
    val ratio: Float = image.width.toFloat() / image.height

    if (ow / oh > ratio) {
      ow = oh * ratio
    } else {
      oh = ow / ratio
    }

    image = Bitmap.createScaledBitmap(image, ow.toInt(), oh.toInt(), true)
  }

  return image
}

/* ParseStuff */
fun ParseObject.putOrRemove(key: String, value: Any?) {
  // A null value deletes the key instead of storing null.
  when (value) {
    null -> this.remove(key)
    else -> this.put(key, value)
  }
}

/**
 * Null entries, JSON nulls among them, are skipped. The cast to T is unchecked, so a wrong T only
 * fails where an element is used.
 */
fun <T> JSONArray.toList(): List<T> {
  return mutableListOf<T>().apply {
    for (index in 0 until this@toList.length()) {
      if (!this@toList.isNull(index)) {
        this.add(this@toList[index] as T)
      }
    }
  }
}

/* Extensions */
inline fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
  return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/* Dimmer/Spinner */
private const val dimmerLabelTextColor = R.color.colorPrimaryDark
private const val dimmerBackgroundColor = R.color.colorPrimary

fun createAndShowSpinner(context: Context, message: String? = null): KProgressHUD {

  val spinnerView = SpinView(context)
  // With the 200 ms grace time, the HUD only appears if it is still undismissed after that delay.
  val dimmerView = KProgressHUD.create(context, KProgressHUD.Style.SPIN_INDETERMINATE)
    .setBackgroundColor(ContextCompat.getColor(context, dimmerBackgroundColor))
    .setCustomView(spinnerView)
    .setGraceTime(200)

  message?.let {
    dimmerView.setLabel(message, ContextCompat.getColor(context, dimmerLabelTextColor)).show()
  }

  dimmerView.show()

  return dimmerView
}

fun createAndShowSuccessCheckmark(context: Context, message: String? = null): KProgressHUD {

  val checkImageView = ImageView(context)
  checkImageView.setImageResource(R.drawable.checkmark)

  val dimmerView = KProgressHUD.create(context, KProgressHUD.Style.SPIN_INDETERMINATE)
    .setBackgroundColor(ContextCompat.getColor(context, dimmerBackgroundColor))
    .setCustomView(checkImageView)
    .setDimAmount(0.4f)

  message?.let {
    dimmerView.setLabel(message,ContextCompat.getColor(context, dimmerLabelTextColor)).show()
  }

  dimmerView.show()

  // Dismiss the checkmark automatically after 1.5 seconds.
  checkImageView.postDelayed({ dimmerView.dismiss() }, 1500)

  return dimmerView
}
