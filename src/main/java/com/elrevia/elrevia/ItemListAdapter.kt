package com.elrevia.elrevia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.elrevia.elrevia.Adapters.ItemCellViewHolder
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.inflate
import android.view.View
import android.view.ViewGroup

/**
 * context must be an Activity, because the click handler casts it to start the item screen with a
 * slide transition.
 */
class ItemListAdapter(var context: Context) : RecyclerView.Adapter<ItemCellViewHolder>() {
    var items: List<Item> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemCellViewHolder {
        val cellView = parent.inflate(R.layout.cell_item, false)
        return ItemCellViewHolder(cellView)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ItemCellViewHolder, position: Int) {
        val item = items[position]

        holder.titleTextView.text = item.name
        holder.descriptionTextView.text = item.description

        // Uses the thumbnail first, then the standard image, then the large one. When all three
        // are null, nothing is loaded, and a recycled cell drops its earlier picture and pending
        // load.
        val image = item.image1Thumb ?: item.image1 ?: item.image1Large
        if (image != null) {
            val imageURI = Uri.parse(image.url)
            Picasso.get().load(imageURI).placeholder(R.drawable.list_placeholder).into(holder.imageView)
        } else {
            Picasso.get().cancelRequest(holder.imageView)
            holder.imageView.setImageDrawable(null)
        }

        // show checkmark when item is wlfkApproved
        if (item.wlfkApproved == true) {
            holder.approvedImageView.visibility = View.VISIBLE
        } else {
            holder.approvedImageView.visibility = View.GONE
        }

	// show checkmark if item is in users favorites
	holder.likedImageView.visibility = View.INVISIBLE
	// With no current user or no favorites array, the heart stays hidden. Otherwise it shows when
	// any entry equals the item's objectId.
	User.currentUser?.favoritesArray?.also {
	    for (i in 0..it.length()-1) {
		if (it.getString(i) == item.objectId) holder.likedImageView.visibility = View.VISIBLE
	    }
	}
	// when clicking cell go to ItemActivity
        holder.clickHandler = {
	    val intent = Intent(context, ItemActivity::class.java)
	    intent.putExtra("object", item)
	    context.startActivity(intent)
	    (context as Activity).overridePendingTransition(
		R.anim.slidein,
		R.anim.slideouttoleft
	    )
        }
    }
}
