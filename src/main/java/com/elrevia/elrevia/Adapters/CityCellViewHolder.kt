/*
 * Holds a city cell's text view and hands any tap on the whole cell to a closure the adapter
 * assigns, doing nothing while it is null.
 */
package com.elrevia.elrevia.Adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elrevia.elrevia.Controls.PFTextView
import com.elrevia.elrevia.R

class CityCellViewHolder(val container: View) : RecyclerView.ViewHolder(container), View.OnClickListener {
    val textView: PFTextView = container.findViewById(R.id.textView)

    init {
        container.setOnClickListener(this)
    }

    var clickHandler: (() -> Unit)? = null

    override fun onClick(view: View?) {
        clickHandler?.invoke()
    }
}
