/*
 * Shows one text view saying the free uses are spent and the user must pay to go on; there are no
 * payment controls.
 */
package com.gallabex.banzou

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class PayFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = "免费次数已用完，请付费后继续使用" }
}
