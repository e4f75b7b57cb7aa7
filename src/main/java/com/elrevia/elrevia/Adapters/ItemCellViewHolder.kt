/*
 * Looks up the subviews of an item cell once per holder, so binding a recycled cell avoids
 * repeated findViewById calls, and routes taps on the whole cell to a closure.
 */
package com.elrevia.elrevia.Adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elrevia.elrevia.R

class ItemCellViewHolder(val container: View) : RecyclerView.ViewHolder(container), View.OnClickListener {
    val titleTextView: AppCompatTextView = container.findViewById(R.id.titleTextView)
    val descriptionTextView: AppCompatTextView = container.findViewById(R.id.descriptionTextView)
    val moreLayout: LinearLayout = container.findViewById(R.id.moreLayout)
    val approvedImageView: ImageView = container.findViewById(R.id.approvedImageView)
    val likedImageView: ImageView = container.findViewById(R.id.likedImageView)
    val imageView: ImageView = container.findViewById(R.id.imageView)

    init {
        container.setOnClickListener(this)
    }

    /**
     * The cell keeps one listener, this holder, so replacing this closure changes what a tap does;
     * a null handler makes taps do nothing.
     */
    var clickHandler: (() -> Unit)? = null

    override fun onClick(view: View?) {
        clickHandler?.invoke()
    }
}
