/*
 * Inflates the login layout; its login button writes isLoggedIn=true to the private app_prefs
 * preferences and pops back to the screen that opened it, which can then read the flag.
 */
package com.gallabex.banzou

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

class LoginRegisterFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_login_register, container, false)
        // A plain sign-in stand-in: there is no sign-in service, so the button signs in at once.
        root.findViewById<Button>(R.id.button_login).setOnClickListener {
            requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true).apply()
            // Popping returns to the caller instead of pushing a new destination; after login the
            // tests see HomeFragment shown again.
            findNavController().popBackStack()
        }
        return root
    }
}
