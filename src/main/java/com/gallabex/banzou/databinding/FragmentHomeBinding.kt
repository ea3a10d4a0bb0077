/*
 * Inflates fragment_home without attaching it and wraps the root view.
 */
package com.gallabex.banzou.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.banzou.R

// What view binding makes from res/layout/fragment_home.xml.
class FragmentHomeBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHomeBinding {
            val root = inflater.inflate(R.layout.fragment_home, parent, false)
            // With a null parent, asking to attach does nothing.
            if (attachToParent) parent?.addView(root)
            return FragmentHomeBinding(root)
        }
    }
}
