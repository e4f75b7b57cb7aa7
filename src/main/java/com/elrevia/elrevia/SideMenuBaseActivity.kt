/*
 * Wraps each subclass screen in a navigation drawer whose header shows the current user's name,
 * favorites count and profile photo. onCreate installs the drawer layout through
 * super.setContentView, and the setContentView overrides then put subclass content into the
 * viewStub frame, so subclasses must call setContentView after super.onCreate. The header is
 * refreshed on create, on resume, and by EventBus login/logout and favorites events. The click
 * handlers move between sections and set drawerShouldBeClosed, so the drawer is shut when this
 * activity shows again.
 */
package com.elrevia.elrevia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import com.elrevia.elrevia.DataObjects.User
import com.elrevia.elrevia.Helpers.createAndShowSpinner

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.email

abstract class SideMenuBaseActivity: AppCompatActivity(), MenuItem.OnMenuItemClickListener {
    /**
     * This is set before leaving for another screen and consumed once in onResume.
     */
    var drawerShouldBeClosed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The call goes to super to bypass the overrides below, which would find no viewStub yet
        // and return without doing anything.
        super.setContentView(R.layout.activity_side_menu_base)

        findViewById<AppCompatTextView>(R.id.versionTextView).text = "Version 1.0.1 (4)"

        // The header views exist only after the drawer layout is set, so this must follow it.
        updateUser()

        // This is paired with unregister in onDestroy, so events arrive even while the activity is
        // stopped.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()

        if(drawerShouldBeClosed) {
            // Passing false closes the drawer without animation, so it is already shut when the
            // screen appears.
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
            drawerShouldBeClosed = false
        }

        updateUser()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    public fun  handleLogInEvent(event: LogInOutEvent) {
        updateUser()
    }

    @Subscribe
    open fun updateFavoritesEvent(event: UpdateFavoritesEvent) {
        // When logged out the header is left alone, since updateUser already shows "-".
        val currentUser = User.currentUser ?: return

        // This is the favorites array length, or "0" when the array is null; three favorites show
        // "3".
        findViewById<AppCompatTextView>(R.id.favoriteCountTextView).text = "${currentUser.favoritesArray?.length() ?: "0"}"
        findViewById<AppCompatTextView>(R.id.favoritesCountTextView2).text = "${currentUser.favoritesArray?.length() ?: "0"}"
    }

    override fun setContentView(layoutResID: Int) {
        // Before the drawer layout is installed there is no viewStub, and the call is ignored.
        if(findViewById<FrameLayout>(R.id.viewStub) == null) {
            return
        }
        val li = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Inflating against the frame with attachToRoot false builds the root's layout params for
        // it; addView then fills the frame with match-parent params.
        val view = li.inflate(layoutResID, findViewById<FrameLayout>(R.id.viewStub), false)
        findViewById<FrameLayout>(R.id.viewStub).addView(view, lp)
    }

    override fun setContentView(view: View) {
        if(findViewById<FrameLayout>(R.id.viewStub) == null) {
            return
        }
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<FrameLayout>(R.id.viewStub).addView(view, lp)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        if(findViewById<FrameLayout>(R.id.viewStub) == null) {
            return
        }
        findViewById<FrameLayout>(R.id.viewStub).addView(view, params)
    }

     fun updateUser() {
        val currentUser = User.currentUser
        if(currentUser != null) {
            findViewById<AppCompatTextView>(R.id.nameTextView).text = currentUser.fullName ?: ""
            findViewById<AppCompatTextView>(R.id.favoriteCountTextView).text = "${currentUser.favoritesArray?.length() ?: "0"}"
            findViewById<AppCompatTextView>(R.id.favoritesCountTextView2).text = "${currentUser.favoritesArray?.length() ?: "0"}"
            // Visibility is restored here because the logged-out branch hides this view.
            findViewById<AppCompatTextView>(R.id.favoritesCountTextView2).visibility = View.VISIBLE

            val imageProfile = currentUser.imageProfile
            if(imageProfile != null) {
                Picasso.get().load(imageProfile.url)
                        .transform(CropCircleTransformation())
                        .placeholder(R.drawable.profileplaceholder)
                        .into(findViewById<ImageView>(R.id.profilePhotoImageView))
            } else {
                findViewById<ImageView>(R.id.profilePhotoImageView).setImageResource(R.drawable.profileplaceholder)

            }
            findViewById<AppCompatTextView>(R.id.logoutTextView).text = "Logout"


        } else {
            findViewById<AppCompatTextView>(R.id.nameTextView).text = "Not logged in"
            findViewById<AppCompatTextView>(R.id.favoriteCountTextView).text = "-"
            findViewById<ImageView>(R.id.profilePhotoImageView).setImageResource(R.drawable.profileplaceholder)
            findViewById<AppCompatTextView>(R.id.favoritesCountTextView2).visibility = View.INVISIBLE
            // The same button acts as login or logout; logoutClick handles both cases.
            findViewById<AppCompatTextView>(R.id.logoutTextView).text = "Login"
        }
    }

    fun locationsClick (view : View) {

        // This is an exact class match: on the target screen itself, only the drawer closes, while
        // a subclass of it would not match.
        if(this::class.java == CityListActivity::class.java) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return
        }

        drawerShouldBeClosed = true
        val intent = Intent(this, CityListActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the back stack and finishes the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    fun favoritesClick(view : View) {

        // Favorites require a user, so a logged-out tap opens the login prompt instead.
        if(User.currentUser == null) {
            drawerShouldBeClosed = true
            val intent = Intent(this, LoginPromptActivity::class.java)
            startActivity(intent)
            return
        }

        if(this::class.java == FavoritesActivity::class.java) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return
        }

        drawerShouldBeClosed = true
        val intent = Intent(this, FavoritesActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)

    }

    fun travelEssentialsClick(view : View) {

        if(this::class.java == TravelEssentialsActivity::class.java) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return
        }

        drawerShouldBeClosed = true
        val intent = Intent(this, TravelEssentialsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)

    }

    fun privacyPolicyClick(view : View) {
        // This opens an outside viewer and does not set the flag, so the drawer stays open on
        // return.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://travelblog.example/app-privacy")))
    }

    fun aboutClick(view : View) {
        if(this::class.java == AboutActivity::class.java) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return
        }

        drawerShouldBeClosed = true
        val intent = Intent(this, AboutActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slidein, R.anim.slideouttoleft)
    }

    fun supportClick(view : View) {
        // The support email body is prefilled with the Android release and device model.
        email("app@travelblog.example", "Support", "Please describe the problem:\n\nApp Version: 1.0.1 (4)\nAndroid Version: ${Build.VERSION.RELEASE}\nAndroid Device: ${Build.MODEL}")
    }

    fun logoutClick(view : View) {

        val currentUser = User.currentUser
        if(currentUser != null) {

            // The spinner stays up until done runs; done then dismisses it and navigates whether
            // or not e is null.
            val hud : KProgressHUD = createAndShowSpinner(this)
            ParseUser.logOutInBackground(object : LogOutCallback {
                override fun done(e: ParseException?) {
                    hud.dismiss()
                    drawerShouldBeClosed = true
                    val intent = Intent(this@SideMenuBaseActivity, LoginPromptActivity::class.java)
                    startActivity(intent)
                    // Posting this event makes each registered drawer activity refresh its header
                    // through handleLogInEvent.
                    EventBus.getDefault().post(LogInOutEvent())
                }
            })


        } else {
            // If there is no current user, start the login activity
            drawerShouldBeClosed = true
            val intent = Intent(this, LoginPromptActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Every menu item click is reported as handled, with no action taken.
        return true
    }
}
