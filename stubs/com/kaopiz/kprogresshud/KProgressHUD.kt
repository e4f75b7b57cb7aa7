// Stand-in for KProgressHUD, which no registry here serves: a dialog that shows the custom view
// above the label on a rounded panel of the given colour, after the grace time if one is set.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/** A custom view that animates while the HUD shows. */
interface Indeterminate {
    fun setAnimationSpeed(scale: Float)
}

class KProgressHUD private constructor(private val context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private var backgroundColor = Color.DKGRAY
    private var customView: View? = null
    private var label: String? = null
    private var labelColor = Color.WHITE
    private var graceTime = 0L
    private var dimAmount = 0f
    private var dialog: Dialog? = null
    private val handler = Handler(Looper.getMainLooper())
    private val showDialog = Runnable { showNow() }

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setCustomView(view: View) = apply { customView = view }

    fun setLabel(label: String, color: Int) = apply {
        this.label = label
        labelColor = color
    }

    fun setGraceTime(graceTime: Int) = apply { this.graceTime = graceTime.toLong() }

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    /** Showing again while shown, or while the grace time runs, changes nothing. */
    fun show() = apply {
        if (dialog == null) {
            dialog = Dialog(context)
            if (graceTime > 0) handler.postDelayed(showDialog, graceTime) else showNow()
        }
    }

    fun dismiss() {
        handler.removeCallbacks(showDialog)
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    private fun showNow() {
        val dialog = dialog ?: return
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            background = GradientDrawable().apply {
                setColor(backgroundColor)
                cornerRadius = 24f
            }
        }
        customView?.let { panel.addView(it) }
        label?.let { text ->
            panel.addView(TextView(context).apply {
                this.text = text
                setTextColor(labelColor)
            })
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(panel)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(dimAmount)
        dialog.show()
    }

    companion object {
        /**
         * style is ignored, so only the view given to setCustomView appears, whereas the library's
         * create puts a spinning indicator in the HUD for SPIN_INDETERMINATE.
         */
        @JvmStatic
        fun create(context: Context, style: Style): KProgressHUD = KProgressHUD(context)
    }
}
