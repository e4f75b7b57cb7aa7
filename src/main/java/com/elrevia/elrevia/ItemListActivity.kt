/*
 * Lists the enabled items of one city in one category, below a row of six category tabs. The city
 * and starting category come from the intent; onCreate sets up the RecyclerView, highlights a tab
 * through updateToolbar and calls loadData. Each tab click sets selectedCategory, queries again
 * and re-highlights, so selectedCategory is the state that loadData and updateToolbar share.
 * loadData fetches items by city, category index and enabled flag in the background and replaces
 * the adapter's list. An UpdateItemFavoritedEvent only redraws the rows already shown.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.elrevia.elrevia.Controls.PFTextView
import com.elrevia.elrevia.DataObjects.Category
import com.elrevia.elrevia.DataObjects.City
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.createAndShowSpinner

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.textColor

class ItemListActivity : SideMenuBaseActivity() {

    var adapter: ItemListAdapter? = null
    /**
     * Set from the intent in onCreate and used as the city filter in every query.
     */
    var city: City? = null
    /**
     * Starts as EAT but is overwritten from the intent before the first query.
     */
    var selectedCategory = Category.EAT
    var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_item_list)

        // Both casts throw if their extras are missing, so the launching intent must carry
        // "object" and "category".
        city = intent.getParcelableExtra<Parcelable>("object") as City

        selectedCategory = intent.getSerializableExtra("category") as Category

        val cityNameString = city?.name ?: ""
        findViewById<PFTextView>(R.id.titleTextView).setText(cityNameString)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        adapter = ItemListAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        updateToolbar()
        // The list is fetched here, and again on each category tap.
        loadData()

        // Each tab's listener calls its click method; none of those methods reads the view
        // argument.
        findViewById<AppCompatTextView>(R.id.eatButton).setOnClickListener {
            eatButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }
        findViewById<AppCompatTextView>(R.id.stayButton).setOnClickListener {
            stayButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }
        findViewById<AppCompatTextView>(R.id.shopButton).setOnClickListener {
            shopButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }
        findViewById<AppCompatTextView>(R.id.relaxButton).setOnClickListener {
            relaxButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }
        findViewById<AppCompatTextView>(R.id.playButton).setOnClickListener {
            playButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }
        findViewById<AppCompatTextView>(R.id.wearButton).setOnClickListener {
            wearButtonClick(findViewById<AppCompatTextView>(R.id.eatButton))
        }

    }

    fun updateToolbar() {

        // Every tab is first reset to gray, and then the tab for selectedCategory is turned red,
        // so at most one tab is red.
        findViewById<TextView>(R.id.eatButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)
        findViewById<TextView>(R.id.stayButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)
        findViewById<TextView>(R.id.shopButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)
        findViewById<TextView>(R.id.relaxButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)
        findViewById<TextView>(R.id.playButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)
        findViewById<TextView>(R.id.wearButton).textColor = ContextCompat.getColor(this, R.color.color_gray_3_clickable)

        when(selectedCategory) {
            Category.EAT -> {
                findViewById<TextView>(R.id.eatButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
            Category.STAY -> {
                findViewById<TextView>(R.id.stayButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
            Category.SHOP -> {
                findViewById<TextView>(R.id.shopButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
            Category.RELAX -> {
                findViewById<TextView>(R.id.relaxButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
            Category.PLAY -> {
                findViewById<TextView>(R.id.playButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
            Category.WEAR -> {
                findViewById<TextView>(R.id.wearButton).textColor = ContextCompat.getColor(this, R.color.color_red_gray_clickable)
            }
        }

    }

    //EventBus
    @Subscribe
    fun updateItemFavoritedEvent(event: UpdateItemFavoritedEvent) {
        // Rebinds the rows so that favorite marks reflect changes made on an item page; the list
        // is not refetched.
        if (User.currentUser != null) {
            adapter?.notifyDataSetChanged()
        }
    }

    fun loadData() {

        // The spinner is dismissed in the callback whatever the outcome of the query.
        val hud: KProgressHUD = createAndShowSpinner(this, "Loading...")

        var query: ParseQuery<Item> = ParseQuery.getQuery(Item::class.java)
        query.whereEqualTo("enabled", true)
        query.whereEqualTo("cityPointer", city)
        query.orderByAscending("name")
        // Each tab maps to its category's categoryIndex, and only items stored with that index
        // match.
        query.whereEqualTo("categoryIndex", selectedCategory.categoryIndex)
        query.include("cityPointer")
        query.include("keyPiecesArray")
        query.findInBackground( object: FindCallback<Item> {
            override fun done(objects: MutableList<Item>?, e: ParseException?) {
                hud.dismiss()
                // A failed query keeps whatever list the adapter already has.
                objects ?: return

                for (item in objects) {
                    Log.w("Def", item.name)
                }

                // The whole list is replaced, so rows from the previously selected category
                // disappear once this callback runs.
                adapter?.items = objects
                adapter?.notifyDataSetChanged()

                // An empty result, such as a city with nothing in this category, shows the
                // empty-state text; otherwise the text is hidden but keeps its layout space.
                if (objects.size == 0) {
                    findViewById<AppCompatTextView>(R.id.emptyTextView).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatTextView>(R.id.emptyTextView).visibility = View.INVISIBLE
                }


            }
        })



    }

    override fun finish() {

        super.finish()

        // Runs after super.finish so that leaving this screen plays the slide animations.
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    //Button Clicks

    fun eatButtonClick(view: View) {
        // The category is set first because both loadData and updateToolbar read it.
        selectedCategory = Category.EAT

        loadData()
        updateToolbar()
    }

    fun stayButtonClick(view: View) {
        selectedCategory = Category.STAY

        loadData()
        updateToolbar()
    }

    fun shopButtonClick(view: View) {
        selectedCategory = Category.SHOP

        loadData()
        updateToolbar()
    }

    fun relaxButtonClick(view: View) {
        selectedCategory = Category.RELAX

        loadData()
        updateToolbar()
    }

    fun playButtonClick(view: View) {
        selectedCategory = Category.PLAY

        loadData()
        updateToolbar()
    }

    fun wearButtonClick(view: View) {
        selectedCategory = Category.WEAR

        loadData()
        updateToolbar()
    }

    fun menuButtonClick(view: View) {

        // Opens the side drawer from the start edge, with animation.
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START, true)


    }

    fun airplaneButtonClick(view: View) {

        // CLEAR_TOP brings back an existing city list in this task and finishes the activities
        // above it, including this one.
        val intent = Intent(this, CityListActivity::class.java)
        // start your next activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
