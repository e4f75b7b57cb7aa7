/*
 * Lists the enabled cities from Parse, sorted by name, and opens CityActivity when one is tapped.
 * On the first resume of the process it also plays a splash that flashes each name in citiesList
 * for 150 ms. It then fades the splash out and, when nobody is logged in, opens the login prompt.
 * The background query and the splash share doingSplash: results that arrive during the splash are
 * stored in the adapter but shown only when the fade ends. The adapter pops rows in one after
 * another until the list is scrolled.
 */
package com.elrevia.elrevia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.elrevia.elrevia.Adapters.CityCellViewHolder
import com.elrevia.elrevia.DataObjects.City
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.inflate

import kotlinx.android.synthetic.main.activity_city_list.*

class CityListActivity : SideMenuBaseActivity() {

    var linearLayoutManager = LinearLayoutManager(this)
    var adapter: CityListAdapter? = null

    // Created with the looper of the thread that constructs the activity, so the splash ticks run
    // there; onDestroy clears them.
    val repeatingTaskHandler = Handler()
    var repeatingTask: Runnable? = null
    var currentCityIndex = 0
    var citiesList = arrayListOf<String>("Aspen", "Capri", "Florence", "Hamptons", "Ibiza", "London", "Los Angeles", "Miami", "Nantucket", "Napa", "New York", "Palm Springs", "Paris", "Rome", "San Francisco", "Santa Barbara", "Scottsdale", "Sicily", "St. Barths")
    // True while the splash is playing; the query callback then skips notifying the adapter.
    var doingSplash = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set the theme from Splash to normal
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_list)

        // Set up Parse query
        val query = ParseQuery<City>(City::class.java)
            .whereEqualTo("enabled", true)
            .orderByAscending("name")

        // Query cities
        query.findInBackground(object : FindCallback<City> {
            override fun done(cities: List<City>?, e: ParseException?) {
                // A failed query leaves the list empty.
                cities ?: return

                // Show the cities
                for (city in cities) {
                    Log.w("Def", city.name)
                }
                // Stored even during the splash, so the end action of hideSplash can show it.
                adapter?.cities = cities

                if (doingSplash == false) adapter?.notifyDataSetChanged()
            }
        })
        recyclerView.layoutManager = linearLayoutManager
        adapter = CityListAdapter(this)

        recyclerView.adapter = adapter

        // Later recreations skip the splash by hiding it straight away.
        if (App.instance.firstLaunch == false) splashConstraintLayout.visibility = View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On scroll
            recyclerView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                // Any scroll turns off the pop-in animation for good; below API 23 no listener is
                // set, so new rows keep animating.
                override fun onScrollChange(view: View?, x: Int, y: Int, ox: Int, oy: Int) {
                    adapter?.didScroll = true
                }
            })
        }
    }

    public override fun onResume() {
        super.onResume()

        if (App.instance.firstLaunch == true) {
            splashCityTextView.text = ""
            doingSplash = true

            // Cycle through the city names on the splash screen
            repeatingTask = object : Runnable {
                override fun run() {
                    // Ticks 0 to 18 show the 19 names, tick 19 blanks the text and tick 20 ends
                    // the cycle. Because the first post is also delayed, the splash lasts 21 × 150
                    // = 3150 ms.
                    if (currentCityIndex < citiesList.size + 1) {
                        if (currentCityIndex < citiesList.size) {
                            splashCityTextView.text = citiesList[currentCityIndex].toUpperCase()
                        } else {
                            splashCityTextView.text = ""
                        }
                        currentCityIndex++

                        // Repeat this task after the delay is up
                        repeatingTaskHandler.postDelayed(repeatingTask!!, 150)
                    } else {
                        // Do the launch animation
                        if (User.currentUser == null) {
                            // The prompt is started only when no user is logged in; the splash is
                            // hidden either way.
                            val intent = Intent(this@CityListActivity, LoginPromptActivity::class.java)
                            startActivity(intent)
                        }

                        hideSplash()
                    }
                }
            }
            repeatingTaskHandler.postDelayed(repeatingTask!!, 150)
            // Cleared when the cycle is scheduled, not when it ends, so a recreation during the
            // splash skips the rest of it.
            App.instance.firstLaunch = false
        }

    }

    override fun onDestroy() {
        // The splash cycle must not outlive the screen, nor open the login prompt from it.
        repeatingTaskHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun menuButtonClick(view: View?) {
        drawerLayout.openDrawer(GravityCompat.START, true)
    }

    // Fades the splash to transparent over 300 ms, then clears doingSplash and refreshes the list,
    // so query results held back during the splash appear.
    fun hideSplash() {
        // Animate out the splash stuff
        splashConstraintLayout.animate().alpha(0f).scaleX(1f).scaleY(1f)
            .setDuration(300).withEndAction(Runnable {
                doingSplash = false
                adapter?.notifyDataSetChanged()
            }).start()
    }

    class CityListAdapter(var context: Context) : RecyclerView.Adapter<CityCellViewHolder>() {
        var cities: List<City> = emptyList<City>()
        var didScroll = false

        /**
         * Highest position animated so far; rows at or below it are not animated again when
         * rebound.
         */
        private var lastPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityCellViewHolder {

            val sectionCell = parent.inflate(R.layout.cell_city, false)
            return CityCellViewHolder(sectionCell)
        }

        override fun getItemCount(): Int {
            return cities.size
        }

        override fun onBindViewHolder(holder: CityCellViewHolder, position: Int) {
            val city = cities[position]
            holder.textView.text = city.name
            // The handler captures this row's city; context must be an Activity for the transition
            // cast.
            holder.clickHandler = {
                // Handle City Taps
                Log.w("Def", "Load " + city.name)
                val intent = Intent(context, CityActivity::class.java)
                intent.putExtra("object", city as Parcelable)
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(
                    R.anim.slidein,
                    R.anim.slideouttoleft
                )
            }
            // Only rows past the last animated one pop in, and only before any scroll. The delay
            // grows with position, so row 5 starts 150 ms after binding, which staggers the first
            // screenful.
            if (position > lastPosition && !didScroll) {
                holder.textView.alpha = 0f
                holder.textView.scaleX = 0.7f
                holder.textView.scaleY = 0.7f
                holder.textView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250)
                    .setStartDelay(30 * position.toLong())
                    .withEndAction(Runnable { }).start()
                lastPosition = position
            }
        }
    }
}
