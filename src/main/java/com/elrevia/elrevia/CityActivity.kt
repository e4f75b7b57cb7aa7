/*
 * Shows one city passed in by the launching intent, with its name, description and image, and six
 * category buttons that each open ItemListActivity for that city and category. Once the window
 * gets focus, the button rows are resized into squares based on the measured width. Closing by
 * either the back or the airplane button goes through finish, which plays the return slide.
 */
package com.elrevia.elrevia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso
import com.elrevia.elrevia.DataObjects.Category
import com.elrevia.elrevia.DataObjects.City

import kotlinx.android.synthetic.main.activity_city.*

class CityActivity : AppCompatActivity() {
    var city: City? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        // The intent must hold a City under "object"; the non-null cast throws if it is missing.
        city = intent.getParcelableExtra<Parcelable>("object") as City
        titleTextView.text = "Welcome to " + (city?.name ?: "")

        descriptionTextView.text = city?.description ?: ""

        // With no image the view keeps its layout default; otherwise Picasso shows the placeholder
        // until the URL loads.
        val file = city?.image
        if (null != file) {
            val picassoUri = Uri.parse(file.url)
            val placeholder = R.drawable.list_placeholder
            Picasso.get().load(picassoUri).placeholder(placeholder).into(imageView)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, after layout, so measuredWidth is already set. For example,
        // a 1080 px wide buttonsLayout gives h = 540, so each of the three rows is 540 tall and
        // each button is 540 × 540.
        val h = buttonsLayout.measuredWidth / 2
        buttonsLine1Layout.layoutParams = LinearLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            h
        )
        buttonsLine2Layout.layoutParams = LinearLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            h
        )
        buttonsLine3Layout.layoutParams = LinearLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            h
        )
        eatButton.layoutParams.width = h
        eatButton.layoutParams.height = h
        stayButton.layoutParams.width = h
        stayButton.layoutParams.height = h
        shopButton.layoutParams.width = h
        shopButton.layoutParams.height = h
        relaxButton.layoutParams.width = h
        relaxButton.layoutParams.height = h
        playButton.layoutParams.width = h
        playButton.layoutParams.height = h
        wearButton.layoutParams.width = h
        wearButton.layoutParams.height = h
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun finish() {
        super.finish()
        // Overridden here so that every exit path, back or airplane, plays the same return slide.
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    fun backButtonClick(view: View?) {
        finish()
    }

    fun airplaneButtonClick(view: View?) {
        finish()
    }

    fun eatButtonClick(view: View?) {
        openItemList(Category.EAT)
    }

    fun stayButtonClick(view: View?) {
        openItemList(Category.STAY)
    }

    fun shopButtonClick(view: View?) {
        openItemList(Category.SHOP)
    }

    fun relaxButtonClick(view: View?) {
        openItemList(Category.RELAX)
    }

    fun playButtonClick(view: View?) {
        openItemList(Category.PLAY)
    }

    fun wearButtonClick(view: View?) {
        openItemList(Category.WEAR)
    }

    fun openItemList(category: Category) {
        // Copied to a local so the nullable property smart-casts; with no city, the tap does
        // nothing.
        val city = city
        if (city != null) {
            val intent = Intent(this, ItemListActivity::class.java)
            intent.putExtra("object", city as Parcelable)
            intent.putExtra("category", category)
            startActivity(intent)
            overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)
        }
    }
}
