/*
 * Shows a two-column staggered grid of travel essentials loaded from Parse in two steps: first the
 * enabled List object named travelEssentials, whose itemArray holds KeyPiece object ids, then the
 * KeyPiece objects with those ids. The adapter starts empty and is refilled only when the second
 * query returns, so a missing result at either step leaves the grid empty. Tapping a cell opens
 * its url in a browser.
 */
package com.elrevia.elrevia

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.squareup.picasso.Picasso
import com.elrevia.elrevia.Adapters.TravelEssentialCellViewHolder
import com.elrevia.elrevia.DataObjects.KeyPiece
import com.elrevia.elrevia.Helpers.inflate
import kotlinx.android.synthetic.main.activity_travel_essentials.*
import org.jetbrains.anko.browse

class TravelEssentialsActivity : SideMenuBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_essentials)

        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Lets items move between columns to close gaps left by cells of different heights.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        recyclerView.layoutManager = layoutManager
        val adapter = TravelEssentialsAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        adapter.notifyDataSetChanged()

        val categoryQuery = ParseQuery<ParseObject>("List")
        categoryQuery.whereEqualTo("name", "travelEssentials")
        categoryQuery.whereEqualTo("enabled", true)
        categoryQuery.getFirstInBackground(object: GetCallback<ParseObject> {
            override fun done(category: ParseObject?, error: ParseException?) {
                // A null category, from no match or an error, ends the load here; the error itself
                // is not read.
                category ?: return
                val objectIdArray = category.getJSONArray("itemArray")
                val objectIds = mutableListOf<String>()
                for (index in 0 until objectIdArray.length()) {
                    // Each itemArray entry must be a string; any other type makes this cast throw.
                    val objectId = objectIdArray.get(index) as String
                    objectIds.add(objectId)
                }
                val keyPiecesQuery = ParseQuery<KeyPiece>(KeyPiece::class.java)
                // Nothing here reorders the results to match itemArray, so cells follow the order
                // the query returns.
                keyPiecesQuery.whereContainedIn("objectId", objectIds)
                keyPiecesQuery.findInBackground(object: FindCallback<KeyPiece> {
                    override fun done(keyPieces: MutableList<KeyPiece>?, error: ParseException?) {
                        keyPieces ?: return
                        // The whole list is replaced, so a full notifyDataSetChanged redraws every
                        // cell.
                        adapter.keyPieces = keyPieces
                        adapter.notifyDataSetChanged()
                    }
                })
            }
        })
    }

    fun menuButtonClick(view: View) {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START, true)
    }

    /**
     * Binds KeyPiece objects to cells holding one image each; context is used only to open links.
     */
    class TravelEssentialsAdapter(var context: Context) : RecyclerView.Adapter<TravelEssentialCellViewHolder>() {

        /**
         * Starts empty so the grid shows no cells until the KeyPiece query fills it.
         */
        var keyPieces: List<KeyPiece> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TravelEssentialCellViewHolder {
            val view = parent.inflate(R.layout.cell_travel_essential, false)
            return TravelEssentialCellViewHolder(view)
        }

        override fun getItemCount(): Int {
            return keyPieces.count()
        }

        override fun onBindViewHolder(holder: TravelEssentialCellViewHolder, position: Int) {
            val keyPiece = keyPieces[position]

            // Null or blank URLs skip image loading for this cell, and a recycled cell drops its
            // earlier picture and pending load.
            if (!keyPiece.imageUrl.isNullOrBlank()) {
                val uri = Uri.parse(keyPiece.imageUrl)
                Picasso.get().load(uri).placeholder(R.drawable.essentials_placeholder).into(holder.imageView)
            } else {
                Picasso.get().cancelRequest(holder.imageView)
                holder.imageView.setImageDrawable(null)
            }

            // The closure captures this position's keyPiece, so a recycled holder opens the link
            // of the item it last bound; a null url becomes an empty string passed to browse.
            holder.clickHandler = {
                context.browse(keyPiece.url ?: "")
            }
        }
    }
}
