/*
 * Holds a key piece cell's image view, passes taps on the cell to an assignable closure, and lets
 * the adapter set the cell's start margin.
 */
package com.elrevia.elrevia.Adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elrevia.elrevia.Helpers.toPxFromDp
import com.elrevia.elrevia.R

class KeyPieceCellViewHolder(val container: View) : RecyclerView.ViewHolder(container), View.OnClickListener {
    val imageView: ImageView = container.findViewById(R.id.imageView)

    init {
        container.setOnClickListener(this)
    }

    var clickHandler: (() -> Unit)? = null

    override fun onClick(view: View?) {
        clickHandler?.invoke()
    }

    /**
     * The margin is in dp and converted to pixels; the cast throws unless the cell's layout params
     * are RecyclerView.LayoutParams.
     */
    fun setStartMargin(margin: Int) {
        val layoutParams = container.layoutParams as RecyclerView.LayoutParams
        layoutParams.marginStart = margin.toPxFromDp(container.context)
        container.layoutParams = layoutParams
    }
}
