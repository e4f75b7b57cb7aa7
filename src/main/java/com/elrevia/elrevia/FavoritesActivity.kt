/*
 * Shows the signed-in user's favorite items in a list. onCreate attaches an ItemListAdapter to the
 * RecyclerView once, and onResume calls loadData each time the screen returns. loadData turns the
 * user's favoritesArray into object ids and runs a background Parse query for the matching Item
 * records. The results go into the adapter, and the empty-state text is shown or hidden to match.
 * An UpdateFavoritesEvent, when delivered, only redraws the rows the adapter already holds and
 * does not refetch.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.SpinView
import com.elrevia.elrevia.Helpers.toList

import org.greenrobot.eventbus.Subscribe

class FavoritesActivity: SideMenuBaseActivity() {

    /**
     * Created in onCreate and null before that, which is why every use goes through ?.
     */
    var adapter: ItemListAdapter? = null
    /**
     * Built when the activity is constructed and attached to the RecyclerView in onCreate.
     */
    var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorites)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        adapter = ItemListAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    override fun onResume() {
        super.onResume()

        // Querying here rather than in onCreate refetches favorites each time the screen comes
        // back to the foreground, for example after an item page has changed them.
        loadData()
    }

    @Subscribe
    fun refreshFavoritesList(event: UpdateFavoritesEvent) {
        if (User.currentUser != null) {
            adapter?.notifyDataSetChanged()
        }
    }

    fun loadData() {
        // Built before the user check, so it is created even when no HUD is shown.
        val progress = SpinView(this)

        // Nothing is loaded while no user is signed in
        if (User.currentUser != null) {
            var favoriteIds: List<String>? = null
            // When the user has no favoritesArray, favoriteIds stays null and the else branch
            // below shows an empty list without running a query.
            if (User.currentUser?.favoritesArray != null) {
                favoriteIds = User.currentUser?.favoritesArray?.toList()
            }

            if (favoriteIds != null) {

                val hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setCustomView(progress)
                        .setLabel("Loading...", ContextCompat.getColor(this, R.color.colorPrimaryDark))
                        .show()

                var query: ParseQuery<Item> = ParseQuery.getQuery(Item::class.java)
                // Only Item records whose objectId is in the user's list match, so an id with no
                // matching record adds nothing to the result.
                query.whereContainedIn("objectId", favoriteIds)
                query.orderByAscending("name")
                // Asks the query to return the objects these fields point to along with each item,
                // rather than bare pointers.
                query.include("cityPointer")
                query.include("keyPiecesArray")
                query.findInBackground( object: FindCallback<Item> {
                    override fun done(objects: MutableList<Item>?, e: ParseException?) {
                        // The spinner is dismissed before the results are handled. A failed query
                        // keeps whatever list the adapter already has.
                        hud.dismiss()
                        objects ?: return

                        for (item in objects) {
                            Log.w("Def", item.name)
                        }

                        adapter?.items = objects
                        adapter?.notifyDataSetChanged()

                        // An empty result, for example when none of the favorite ids match a
                        // record, shows the empty-state text. Otherwise the text is hidden but
                        // keeps its layout space, because INVISIBLE is used rather than GONE.
                        if (objects.size == 0) {
                            findViewById<AppCompatTextView>(R.id.emptyTextView).visibility = View.VISIBLE
                        } else {
                            findViewById<AppCompatTextView>(R.id.emptyTextView).visibility = View.INVISIBLE
                        }

                    }
                })
            } else {

                // A user with no favorites array at all is shown the same empty state as an empty
                // query result.
                adapter?.items = emptyList()
                adapter?.notifyDataSetChanged()
                findViewById<AppCompatTextView>(R.id.emptyTextView).visibility = View.VISIBLE
            }
        }

    }

    //Button Clicks

    fun menuButtonClick(view: View) {

        // Opens the side drawer from the start edge, with animation.
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START, true)

    }

    fun airplaneButtonClick(view: View) {

        // CLEAR_TOP brings back an existing city list in this task and finishes the activities
        // above it.
        val intent = Intent(this, CityListActivity::class.java)
        // start your next activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

}
