package com.gallabex.banzou

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import com.gallabex.banzou.page1.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
        .childFragmentManager.primaryNavigationFragment!!

    @Test
    fun opensOnHomeScreen() {
        val webView = (shown() as HomeFragment).requireView().findViewById<WebView>(R.id.third_webview2)
        assertEquals("file:///android_asset/banzou/banzou.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.isShowing())
    }

    @Test
    fun settingButtonOpensSettings() {
        shown().requireView().findViewById<Button>(R.id.button_setting).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is SettingFragment)
    }
}
