/*
 * Shows the static about screen, whose menu button slides the side drawer inherited from
 * SideMenuBaseActivity open from the start edge.
 */
package com.elrevia.elrevia

import android.os.Bundle
import android.view.View

import androidx.core.view.GravityCompat

import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : SideMenuBaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }

    fun menuButtonClick(view: View?) {
        drawerLayout.openDrawer(GravityCompat.START, true)
    }
}
