/*
 * Hosts the navigation graph in nav_host_fragment_activity_main and binds the bottom navigation
 * bar to its controller, so tab taps switch destinations; fragments can hide or show the bar, and
 * isShowing reports its state.
 */
package com.gallabex.banzou

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate, so calling the toggles before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        navView.setupWithNavController(navHostFragment.navController)
    }

    fun hideBottomNavigationView() {
        // GONE rather than INVISIBLE, so the bar also gives up its layout space.
        navView.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        navView.visibility = View.VISIBLE
    }

    fun isShowing() = navView.visibility == View.VISIBLE
}
