/*
 * Shows a detail page for one Item, which is passed in the launching intent under "object".
 * onCreate fills every section once: the title, the heart and button label, key pieces fetched by
 * a Parse query, a map and address, contact buttons and a photo pager, hiding any section whose
 * data is absent. The main button either opens the item's rsLink or calls toggleFavorite.
 * toggleFavorite edits the current user's favoritesArray in place, saves the user in the
 * background, then updates the heart and label and posts UpdateFavoritesEvent and
 * UpdateItemFavoritedEvent. Phone calls go through a runtime CALL_PHONE request, and
 * pendingPhoneCall carries the pending call across the permission dialog.
 */
package com.elrevia.elrevia

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.SaveCallback
import com.squareup.picasso.Picasso
import com.elrevia.elrevia.Adapters.KeyPieceCellViewHolder
import com.elrevia.elrevia.DataObjects.Category
import com.elrevia.elrevia.DataObjects.Item
import com.elrevia.elrevia.DataObjects.ItemImage
import com.elrevia.elrevia.DataObjects.KeyPiece
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.createAndShowSpinner
import com.elrevia.elrevia.Helpers.createAndShowSuccessCheckmark
import com.elrevia.elrevia.Helpers.inflate
import kotlinx.android.synthetic.main.activity_item.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.browse
import org.jetbrains.anko.makeCall
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Request code passed to requestPermissions in phoneButtonClick and matched in
 * onRequestPermissionsResult; results for any other code are ignored there.
 */
val REQUEST_PHONE_PERMISSIONS = 450

class ItemActivity : AppCompatActivity(), PhotoFragment.OnPhotoFragmentInteractionListener {

    /**
     * Set once in onCreate from the intent extra; every click handler reads it.
     */
    var item: Item? = null
    /**
     * Set when a call has to wait for the permission dialog; onRequestPermissionsResult places the
     * call only while this is true.
     */
    var pendingPhoneCall = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)

        // The cast throws if the extra is missing or is not an Item, so the screen cannot open
        // without one.
        this.item = this.intent.getParcelableExtra<Parcelable>("object") as Item
        this.nameTextView.text = this.item?.name ?: ""
        this.cityTextView.text = this.item?.city?.name ?: ""
        this.descriptionTextView.text = this.item?.description ?: ""
        // With no signed-in user, the item counts as not liked.
        var liked = User.currentUser?.likesObject(this.item) ?: false
        // An item with an rsLink always shows "BOOK IT" whatever the liked state, and only the
        // heart reflects whether it is favorited. Without an rsLink the label shows the favorite
        // or unfavorite action.
        if (liked) {
            this.likedImageView.setImageResource(R.drawable.menu_heart_on)
            if (this.item?.hasRSLink ?: false) {
                this.favoriteThisButton.text = "BOOK IT"
            } else {
                this.favoriteThisButton.text = "UNFAVORITE THIS"
            }
        } else {
            this.likedImageView.setImageResource(R.drawable.menu_heart_off)
            if (this.item?.hasRSLink ?: false) {
                this.favoriteThisButton.text = "BOOK IT"
            } else {
                this.favoriteThisButton.text = "FAVORITE THIS"
            }
        }

        if (this.item?.wlfkApproved ?: false) {
            this.approvedImageView.visibility = View.VISIBLE
        } else {
            this.approvedImageView.visibility = View.INVISIBLE
        }

        // The adapter is attached empty first and filled later, when the background query returns.
        if (this.item?.hasKeyPieces ?: false) {
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            this.keyPieceRecyclerView.layoutManager = layoutManager
            val keyPiecesAdapter = KeyPiecesAdapter(this)
            this.keyPieceRecyclerView.adapter = keyPiecesAdapter
            keyPiecesAdapter.notifyDataSetChanged()

            val keyPieces = this.item?.keyPiecesArray
            if (keyPieces != null) {

                val keyPieceList = mutableListOf<String>()
                // keyPiecesArray holds JSON objects, and only their objectId values are collected
                // to fetch the full KeyPiece records. With length 0 the range is 0..-1, so no ids
                // are collected and the query matches nothing.
                for (i in 0..keyPieces.length() - 1) {
                    val keyPiece = keyPieces.get(i) as JSONObject
                    val keyPieceObjectId = keyPiece.getString("objectId")
                    keyPieceList.add(keyPieceObjectId)
                }


                val keyPieceQuery = ParseQuery(KeyPiece::class.java)
                keyPieceQuery.whereContainedIn("objectId", keyPieceList)
                keyPieceQuery.findInBackground(object : FindCallback<KeyPiece> {
                    override fun done(objects: MutableList<KeyPiece>?, e: ParseException?) {
                        // On a failed query objects is null, and the row stays empty.
                        if (objects != null) {
                            keyPiecesAdapter.keyPieces = objects
                            keyPiecesAdapter.notifyDataSetChanged()
                        }
                    }
                })
            }
        } else {
            this.keyPieceRecyclerView.visibility = View.GONE
            this.keyPieceSectionSeparator.visibility = View.GONE
        }

        val location = this.item?.location
        val address = this.item?.address
        // The location section is shown only when there is a map point or an address
        if (location != null || !address.isNullOrBlank()) {

            if (location != null) {
                // A MapView draws only after it receives lifecycle calls; here onCreate, with no
                // saved state, and onResume are both forwarded right away.
                this.mapView.onCreate(null)
                this.mapView.getMapAsync({
                    if (it != null) {
                        it.mapType = GoogleMap.MAP_TYPE_NORMAL
                        // Centres the camera on the item's point at zoom 15, then puts a marker on
                        // that same point.
                        it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15f))
                        it.addMarker(MarkerOptions().position(LatLng(location.latitude, location.longitude)))
                    }
                })
                this.mapView.onResume()
            } else {
                this.mapView.visibility = View.GONE
            }

            // The placeholder values "na" and "n/a", in any letter case, hide the address line and
            // its header even when the map is shown.
            if (!address.isNullOrBlank() && address.toLowerCase() != "na" && address.toLowerCase() != "n/a") {
                this.locationTextView.text = address
            } else {
                this.locationTextView.visibility = View.GONE
                this.locationHeaderTextView.visibility = View.GONE
            }
        } else {
            this.mapView.visibility = View.GONE
            this.locationHeaderTextView.visibility = View.GONE
            this.locationSectionSeparator.visibility = View.GONE
            this.locationTextView.visibility = View.GONE
        }

        // When the item has neither a phone nor a URL, the whole contact section is hidden,
        // including its separator.
        if (!(this.item?.hasPhone ?: false) && !(this.item?.hasURL ?: false)) {
            this.contactHeaderTextView.visibility = View.GONE
            this.contactPhoneButton.visibility = View.GONE
            this.contactWebsiteButton.visibility = View.GONE
            this.viewThePostButton.visibility = View.GONE
            this.contactSectionSeparator.visibility = View.GONE
        } else {
            val phone = this.item?.phone
            // The number is shown only when hasPhone is set and phone is non-null; if either is
            // missing, only this button is hidden.
            if (this.item?.hasPhone ?: false && phone != null) {
                this.contactPhoneButton.text = phone
            } else {
                this.contactPhoneButton.visibility = View.GONE
            }
            if (this.item?.hasURL ?: false) {
                // For WEAR items the URL is offered through the post button in place of the
                // website button.
                if (this.item?.category == Category.WEAR) {
                    this.viewThePostButton.visibility = View.VISIBLE
                    this.contactWebsiteButton.visibility = View.GONE
                } else {
                    this.viewThePostButton.visibility = View.GONE
                    this.contactWebsiteButton.visibility = View.VISIBLE
                }
            } else {
                this.contactWebsiteButton.visibility = View.GONE
                this.viewThePostButton.visibility = View.GONE
            }

            // WEAR items also drop the contact header, leaving only the visible buttons.
            if (this.item?.category == Category.WEAR) {

                this.contactHeaderTextView.visibility = View.GONE
            }
        }

        val adapter = ItemActivity.PhotoSliderAdapter(this.supportFragmentManager)
        // Falls back to an empty list, so an item without images gives a pager with zero pages.
        adapter.images = this.item?.images ?: listOf()
        adapter.notifyDataSetChanged()
        this.photoPager.adapter = adapter
        this.pageIndicator.setupWithViewPager(this.photoPager)
        // With zero or one photo the page dots are hidden, and INVISIBLE keeps their space.
        if (adapter.images.size <= 1) {
            this.pageIndicator.visibility = View.INVISIBLE
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PHONE_PERMISSIONS -> {
                // An empty grantResults means the request was cancelled, and nothing happens. Only
                // the first entry is checked because CALL_PHONE is the only permission requested.
                if (grantResults.size > 0 &&
                        grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    if (this.pendingPhoneCall) {
                        this.makeCall(this.item?.phone ?: "")
                    }
                }
            }
        }
    }


    override fun finish() {
        super.finish()
        // Runs after super.finish so that leaving this screen plays the slide animations.
        this.overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    fun backButtonClick(view: View) {
        this.finish()
    }

    fun locationTextViewClick(view: View) {
        // A "geo:0,0?q=" URI asks a maps app to search for the URL-encoded address, and setPackage
        // limits the intent to the Google Maps app.
        val gmmIntentUri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(this.item?.address ?: ""))
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    fun websiteButtonClick(view: View) {
        this.browse(this.item?.url ?: "")
    }

    fun phoneButtonClick(view: View) {
        // Without CALL_PHONE granted, the call is deferred: pendingPhoneCall is set, the system
        // dialog opens and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            this.pendingPhoneCall = true
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CALL_PHONE),
                    REQUEST_PHONE_PERMISSIONS)
        } else {
            this.makeCall(this.item?.phone ?: "")
        }
    }

    fun favoriteButtonClick(view: View) {
        // An item with an rsLink books through that link and is never favorited from this button.
        if (this.item?.hasRSLink ?: false) {
            this.browse(this.item?.rsLink ?: "")
        } else {
            this.toggleFavorite()
        }
    }

    fun toggleFavorite() {
        // A signed-out user is sent to the login prompt, and nothing is changed.
        if (User.currentUser == null) {
            this.startActivity(Intent(this, LoginPromptActivity::class.java))
        } else {
            var liked = User.currentUser?.likesObject(this.item) ?: false
            // liked holds the state before the change and is flipped to the new state in the save
            // callback.
            val headerText = if (!liked) "Adding to Favorites..." else "Removing from Favorites..."
            val faves = User.currentUser?.favoritesArray
            if (faves != null) {
                val loadingSpinner = createAndShowSpinner(this, headerText)
                if (!liked) {
                    // faves is the user's own JSONArray and is changed in place. A missing
                    // objectId is stored as the literal "INVALID".
                    faves.put(this.item?.objectId ?: "INVALID")
                } else {
                    // Removes only the first matching entry, and leaves the array as it is if none
                    // matches. For example, with ["a","b","a"] and id "a", index 0 is removed,
                    // leaving ["b","a"].
                    var removeIndex = -1
                    for (i in 0..faves.length() - 1) {
                        if (faves.getString(i) == this.item?.objectId) {
                            removeIndex = i
                            break
                        }
                    }
                    if (removeIndex >= 0) {
                        faves.remove(removeIndex)
                    }
                }
                // Puts the edited array back under favoritesArray so that it is included in the
                // save.
                User.currentUser?.put("favoritesArray", faves)
                User.currentUser?.saveInBackground(object : SaveCallback {
                    override fun done(e: ParseException?) {
                        // The spinner closes and the heart and label flip only here, after the
                        // save call returns.
                        loadingSpinner.dismiss()
                        liked = !liked
                        if (liked) {
                            this@ItemActivity.likedImageView.setImageResource(R.drawable.menu_heart_on)
                            if (this@ItemActivity.item?.hasRSLink ?: false) {
                                this@ItemActivity.favoriteThisButton.text = "BOOK IT"
                            } else {
                                this@ItemActivity.favoriteThisButton.text = "UNFAVORITE THIS"
                            }
                        } else {
                            this@ItemActivity.likedImageView.setImageResource(R.drawable.menu_heart_off)
                            if (this@ItemActivity.item?.hasRSLink ?: false) {
                                this@ItemActivity.favoriteThisButton.text = "BOOK IT"
                            } else {
                                this@ItemActivity.favoriteThisButton.text = "FAVORITE THIS"
                            }
                        }
                        // Both events are posted after every save, so screens listening for them
                        // can redraw their rows.
                        EventBus.getDefault().post(UpdateFavoritesEvent())
                        EventBus.getDefault().post(UpdateItemFavoritedEvent())
                        // The checkmark appears only when the save succeeded and the item is now
                        // favorited; a removal gets no confirmation.
                        if (e == null && liked) {
                            createAndShowSuccessCheckmark(this@ItemActivity, "Favorited!")
                        }
                    }
                })

            }
        }
    }

    /**
     * Called through PhotoFragment's listener interface. It toggles the favorite directly, even
     * for items that have an rsLink.
     */
    override fun onDoubleClick() {
        Log.w("Def", "double click")
        this.toggleFavorite()
    }

    /**
     * Builds one new PhotoFragment per image when a page is requested. Both getCount and getItem
     * read images, so the page count is always images.size.
     */
    class PhotoSliderAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        var images: List<ItemImage> = listOf()
        override fun getItem(position: Int): Fragment {
            val photoFragment = PhotoFragment()
            photoFragment.image = this.images[position]
            return photoFragment
        }

        override fun getCount(): Int {
            return this.images.size
        }

    }


    /**
     * Binds KeyPiece records to cells laid out in a horizontal row. keyPieces starts empty and is
     * replaced as a whole when the query in onCreate returns.
     */
    class KeyPiecesAdapter(var context: Context): RecyclerView.Adapter<KeyPieceCellViewHolder>() {

        var keyPieces: List<KeyPiece> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyPieceCellViewHolder {
            val view = parent.inflate(R.layout.cell_keypiece, false)
            return KeyPieceCellViewHolder(view)
        }

        override fun getItemCount(): Int {
            return this.keyPieces.size
        }

        override fun onBindViewHolder(holder: KeyPieceCellViewHolder, position: Int) {
            val keyPiece: KeyPiece = this.keyPieces[position]
            val url = keyPiece.imageUrl
            // A blank or missing imageUrl cancels any pending Picasso load for the recycled view
            // and clears its image, so the cell does not keep a previous piece's picture.
            if (!url.isNullOrBlank()) {
                val imageUrl = Uri.parse(keyPiece.imageUrl)
                Picasso.get().load(imageUrl).into(holder.imageView)
            } else {
                Picasso.get().cancelRequest(holder.imageView)
                holder.imageView.setImageDrawable(null)
            }

            // Tapping a cell opens the key piece's url in a browser, and a null url becomes an
            // empty string.
            holder.clickHandler = {
                val pieceUrl = keyPiece.url
                this.context.browse(pieceUrl ?: "")
            }

        }
    }

}
