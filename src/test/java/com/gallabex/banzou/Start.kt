/*
 * Starts a local PayCheckServer and routes the app's HTTP through it as a proxy, then builds
 * MainActivity. The main looper runs for six simulated seconds, and the code waits for the
 * pay-check log before printing the shown destination, the bar's visibility, the logs, the loaded
 * page, the mask state and the button labels; the server is stopped at the end.
 */
package com.gallabex.banzou

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import paycheck.PayCheckServer
import java.time.Duration

// Starts the app under Robolectric and prints what its home screen shows; run it with the README's start command.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val payCheck = PayCheckServer.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${payCheck.address.port}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the clock six seconds so that work posted with delays up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Up to 100 sleeps of 50 ms, about five seconds, while no 付费 log exists; nothing fails if
        // none appears.
        for (i in 1..100) if (ShadowLog.getLogsForTag("aaa").none { "付费" in it.msg }) Thread.sleep(50)
        val home = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment!!
        val root = home.requireView()
        println("Shown: ${home.javaClass.simpleName}; bottom navigation shown: ${activity.isShowing()}")
        println("Pay check: ${ShadowLog.getLogsForTag("aaa").map { it.msg }}")
        println("Page: ${shadowOf(root.findViewById<WebView>(R.id.third_webview2)).lastLoadedUrl}")
        println("Mask: " + if (root.findViewById<View>(R.id.mask).visibility == View.GONE) "faded" else "shown")
        listOf(R.id.button_setting, R.id.yourButton, R.id.yourButton2, R.id.yourButton3, R.id.yourButton4, R.id.yourButton5)
            .forEach { println("Button: ${root.findViewById<Button>(it).text}") }
        // A delay of 0 stops the server without waiting for open exchanges.
        payCheck.stop(0)
    }
}
