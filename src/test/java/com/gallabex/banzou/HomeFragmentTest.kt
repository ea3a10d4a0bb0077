/*
 * Robolectric tests drive the home screen through MainActivity. The activity is built lazily, and
 * its startup sends one pay-check request to a MockWebServer that answers with payStatus. Tests
 * then click buttons, answer permission and picker requests through shadows, and poll the main
 * looper for results that come from background threads. Storage permissions are granted per test,
 * and the server shuts down after each test.
 */
package com.gallabex.banzou

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.gallabex.banzou.page1.HomeFragment
import com.huawei.hms.audioeditor.ui.api.HAEUIManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Read only when the lazy activity is first built, so a test must set it before touching
     * activity.
     */
    private var payStatus = "unpaid"
    private val payCheck = MockWebServer()

    // The app's pay-check URL reaches payCheck through the JVM proxy setting that OkHttp honours.
    private val activity by lazy {
        // Queued before the activity starts so that the app's first request gets this body; only
        // one response is ever queued.
        payCheck.enqueue(MockResponse().setBody("""{"status":"$payStatus"}"""))
        System.setProperty("http.proxyHost", payCheck.hostName)
        System.setProperty("http.proxyPort", "${payCheck.port}")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val permissions = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * The visible destination is the nav host's primary navigation fragment; !! fails the test if
     * either is missing.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
        .childFragmentManager.primaryNavigationFragment!!

    private fun click(id: Int) {
        shown().requireView().findViewById<Button>(id).performClick()
        // Idling runs the navigation and UI work posted by the click before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper until done() holds, while the pay check or the separation works on another thread.
    private fun waitFor(done: () -> Boolean) {
        // 100 rounds with a 50 ms sleep give about five seconds before the timeout.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun pickerIntent(): Intent {
        // Takes and removes the next started-for-result intent, so each picker opening is checked
        // once, and asserts it is an audio content picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("audio/*", picker.type)
        return picker
    }

    private fun pick(file: File) = shadowOf(activity).receiveResult(pickerIntent(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

    private fun waitForPayCheck() {
        // Touching activity builds it, which sends the request that takeRequest blocks on.
        activity
        assertEquals("GET http://www.paycheck.example/panduanzhifu/banzou3.php?channel=vivo HTTP/1.1", payCheck.takeRequest().requestLine)
        waitFor { ShadowLog.getLogsForTag("aaa").any { "付费" in it.msg } }
    }

    @After
    fun stopPayCheck() = payCheck.shutdown()

    @Test
    fun opensOnHomeScreen() {
        val webView = (shown() as HomeFragment).requireView().findViewById<WebView>(R.id.third_webview2)
        assertEquals("file:///android_asset/banzou/banzou.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.isShowing())
    }

    @Test
    fun settingButtonOpensSettings() {
        click(R.id.button_setting)
        assertTrue(shown() is SettingFragment)
    }

    @Test
    fun extractsTheChosenPartAndPlaysIt() {
        shadowOf(activity.application).grantPermissions(*permissions)
        // An empty MediaInfo lets ShadowMediaPlayer prepare and start any data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        click(R.id.yourButton3)
        pick(File.createTempFile("song", ".mp3").apply { writeText("song bytes") })
        // The separation reports from another thread, so the test polls until navigation reaches
        // BanzouFragment.
        waitFor { shown() is BanzouFragment }
        val banzou = shown() as BanzouFragment
        // The separated file is a copy of the input, so its text matches what was written.
        assertEquals("song bytes", File(banzou.requireArguments().getString("url")!!).readText())
        assertTrue(banzou.player!!.isPlaying)
        assertTrue(ShadowLog.getLogsForTag("aaa").any { "instrument=drums" in it.msg })
    }

    @Test
    fun asksForStorageThenOpensThePicker() {
        click(R.id.yourButton)
        assertTrue(activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.startsWith("我们需要访问您的存储权限"))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        // Robolectric records the permission request as a started activity; consuming it here
        // leaves the picker as the next intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        pickerIntent()
    }

    @Test
    fun unreadableFileEndsInFailureToast() {
        shadowOf(activity.application).grantPermissions(*permissions)
        click(R.id.yourButton)
        // missing.mp3 does not exist, so the copy fails and ERROR_READ_FILE, 1001, shows as a
        // toast.
        pick(File("missing.mp3"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("1001", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorButtonStartsTheEditor() {
        shadowOf(activity.application).grantPermissions(*permissions)
        click(R.id.yourButton5)
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(HAEUIManager.ACTION_EDITOR, editor.action)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path + "/", editor.getStringExtra("exportPath"))
    }

    @Test
    fun fourthUnpaidUseGoesToLoginThenToPay() {
        waitForPayCheck()
        shadowOf(activity.application).grantPermissions(*permissions)
        // The first three unpaid uses each open the picker; the fourth, while not logged in, goes
        // to login, and after login it goes to PayFragment.
        repeat(3) {
            click(R.id.yourButton)
            pickerIntent()
        }
        click(R.id.yourButton)
        assertTrue(shown() is LoginRegisterFragment)
        click(R.id.button_login)
        assertTrue(shown() is HomeFragment)
        click(R.id.yourButton)
        assertTrue(shown() is PayFragment)
    }

    @Test
    fun paidCheckLiftsTheLimit() {
        // Set before waitForPayCheck builds the activity, so the queued answer is payed.
        payStatus = "payed"
        waitForPayCheck()
        // A payed answer is kept as payed=1 in SharePayed.
        assertEquals("1", SharePayed.getString("payed", activity))
        shadowOf(activity.application).grantPermissions(*permissions)
        // Four uses all open the picker, one past the unpaid limit.
        repeat(4) {
            click(R.id.yourButton)
            pickerIntent()
        }
    }
}
