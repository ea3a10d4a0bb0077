/*
 * Drives the home screen: five buttons each choose a separation type, pass a storage-permission
 * gate, and then either open the system audio picker or launch the audio editor SDK. In
 * onCreateView a background HTTP request checks the JSON "status" field, stores a paid flag
 * through SharePayed, and mirrors it into payed. handleButtonClick combines payed with a persisted
 * click counter to send the user to the pay or login screen after three uses. A picked file is
 * copied into the cache and separated locally using the current leixing, and the first output path
 * is passed to banzouFragment. A WebView shows a bundled asset page that injected scripts trim
 * down, and a mask view fades out over it.
 */
package com.gallabex.banzou.page1

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.snackbar.Snackbar
import com.huawei.hms.audioeditor.sdk.AudioSeparationCallBack
import com.huawei.hms.audioeditor.sdk.HAELocalAudioSeparationFile
import com.huawei.hms.audioeditor.sdk.LaunchCallback
import com.huawei.hms.audioeditor.sdk.bean.SeparationBean
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption
import com.huawei.hms.audioeditor.ui.api.HAEUIManager
import com.gallabex.banzou.MainActivity
import com.gallabex.banzou.R
import com.gallabex.banzou.SharePayed
import com.gallabex.banzou.databinding.FragmentHomeBinding

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Permission handling spans two calls: checkAndRequestPermissions stores the click action in
 * pendingAction, and onRequestPermissionsResult runs it once the system dialog grants everything.
 */
class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Stays false until the background check in onCreateView finishes, so a click before the
     * response arrives is counted as unpaid.
     */
    private var payed = false
    // 权限被授予后要执行的动作
    private var pendingAction: (() -> Unit)? = null
    private lateinit var settingButton: Button
    private lateinit var spinKitView: SpinKitView
    private val PREFS_NAME = "APP_PREFERENCES"
    private val KEY_HAS_REQUESTED_PERMISSIONS = "hasRequestedPermissionsBefore"
    /**
     * Each button overwrites this before the permission check, and postAudioToServer reads it
     * later, so the last button pressed decides what is separated.
     */
    private var leixing: String = "vocals"
    /**
     * Tags the picker launch so that onActivityResult ignores results from other requests.
     */
    private val reqCode = 456
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // The request runs on the IO dispatcher because execute() blocks until the server answers.
        val PAYED_SHARED_PREFS = CoroutineScope(Dispatchers.IO)
        val job = PAYED_SHARED_PREFS.launch {
            val client = OkHttpClient()

            val url = "http://www.paycheck.example/panduanzhifu/banzou3.php?channel=vivo"

            val request = Request.Builder()
                .url(url)
                .build()

            try {
                // use closes the response and its body even when the non-success branch throws.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val responseData = response.body?.string()
                    Log.d("aaa", responseData.toString())
                    // Only an exact "payed" value counts as paid; a missing "status" key throws
                    // JSONException, which is caught below and leaves payed unchanged.
                    val isPaid = JSONObject(responseData).getString("status") == "payed"

                    if (isPaid) {
                        // Writes "1" and reads it straight back, so payed always mirrors the
                        // stored value rather than the response.
                        SharePayed.putString("payed", "1", requireContext())
                        payed = SharePayed.getString("payed", requireContext()) == "1"
                        Log.d("aaa", if (payed) "付费了" else "没付费")

                        Handler(Looper.getMainLooper()).post {

                        }
                    } else {
                        // An unpaid response does not clear the stored flag, so a "1" saved on an
                        // earlier run still makes payed true.
                        payed = SharePayed.getString("payed", requireContext()) == "1"
                        Log.d("aaa", if (payed) "付费了" else "没付费")
                    }
                }
            } catch (e: IOException) {
                // Handle IOException
                e.printStackTrace()
            } catch (e: JSONException) {
                // Handle JSONException
                e.printStackTrace()
            }
        }

        homeViewModel.text.observe(viewLifecycleOwner) {

        }
        val webView: WebView = root.findViewById(R.id.third_webview2)
        val mask = root.findViewById<View>(R.id.mask)
        settingButton = root.findViewById(R.id.button_setting)

        settingButton.setOnClickListener {
            // 当按钮被点击时，导航到SettingFragment
            findNavController().navigate(R.id.action_navigation_home_to_settingFragment)
        }

        spinKitView = root.findViewById(R.id.spin_kit)
        val sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both the fourth and the fifth button map to "piano"; handleButtonClick sends the fifth
        // to the editor instead of the picker.
        val buttonIds = listOf(R.id.yourButton, R.id.yourButton2, R.id.yourButton3, R.id.yourButton4, R.id.yourButton5 )
        val buttons = buttonIds.map { root.findViewById<Button>(it) }

        buttons.forEach { button ->
            button.setOnClickListener {

                // 根据点击的按钮ID设置leixing的值
                leixing = when (button.id) {
                    R.id.yourButton -> "accomp" // 伴奏
                    R.id.yourButton2 -> "vocals" // 人声
                    R.id.yourButton3 -> "drums" // 鼓
                    R.id.yourButton4,R.id.yourButton5 -> "piano" // 钢琴
                    else -> leixing // 如果ID不匹配，保留leixing当前的值
                }
                // 检查权限并处理按钮点击事件
                checkAndRequestPermissions(root){ handleButtonClick(button) }

            }
        }

        setupWebView(webView)
        hideWebViewElements(webView)
        setupMaskAnimation(mask)


        // The hiding scripts are already scheduled by this point, and they fire at fixed delays
        // whether or not the page has finished loading.
        webView.loadUrl("file:///android_asset/banzou/banzou.html")

        return root
    }

    private fun setupWebView(webView: WebView) {
        // JavaScript must be enabled for the evaluateJavascript calls in hideWebViewElements to
        // change the page.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showLoading()
            }

            override fun onPageFinished(view: WebView, url: String) {
                webView.evaluateJavascript("yourJavascriptHere", null)
                hideLoading()
            }
        }

        // 替换上面设置的WebViewClient
        webView.webViewClient = object : WebViewClient() {}
    }

    /**
     * Posts five rounds at 1000 to 5000 ms (i = 3 gives 3000 ms), each hiding the same selectors
     * again, so elements the page adds late are still hidden.
     */
    private fun hideWebViewElements(webView: WebView) {
        // 注入JavaScript延迟隐藏元素
        for (i in 1..5) {
            Handler(Looper.getMainLooper()).postDelayed({
                webView.evaluateJavascript("document.querySelectorAll('.home-section-1').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('.home-section-5').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('.homepage-listen').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('footer').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('.navbar').forEach(function(el) { el.style.display = 'none'; })", null)
                webView.evaluateJavascript("document.querySelectorAll('.mb80').forEach(function(el) { el.style.display = 'none'; })", null)
            }, i * 1000L)
        }
    }

    /**
     * Waits 100 ms, then fades the mask from opaque to transparent over 1500 ms. fillAfter holds
     * it transparent, and onAnimationEnd sets it to GONE so it no longer takes layout space or
     * touches.
     */
    private fun setupMaskAnimation(mask: View) {
        Handler(Looper.getMainLooper()).postDelayed({
            val fadeOut = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 1500
                fillAfter = true
            }
            mask.startAnimation(fadeOut)
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    mask.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }, 100) // 延迟100毫秒后开始动画

    }

    /**
     * CLICK_COUNT is kept in APP_PREFERENCES and survives restarts. Counts 0, 1 and 2 go through
     * and are incremented, so with payed false the fourth click (count 3) is redirected. A blocked
     * click does not raise the count.
     */
    internal fun handleButtonClick(button: Button) {
        val sharedPreferences = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        var clickCount = sharedPreferences.getInt("CLICK_COUNT", 0)

        // 检查是否需要显示支付页面
        if (clickCount >= 3 && !payed) {
            // The login flag is read from a separate preferences file, "app_prefs"; the user goes
            // to payFragment if logged in and to loginRegisterFragment if not.
            if (requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false)){
                findNavController().navigate(R.id.payFragment)
            } else {
                findNavController().navigate(R.id.loginRegisterFragment)
            }

        } else {
            // 根据按钮类型处理
            if (button.id == R.id.yourButton5) {
                launchAudioEditor()
            } else {
                openAudioFilePicker()
            }
            // 更新点击计数
            sharedPreferences.edit().putInt("CLICK_COUNT", clickCount + 1).apply()
            Log.d("aaa", "CLICK_COUNT: ${sharedPreferences.getInt("CLICK_COUNT", 0)}")
        }
    }

    // Check and request permissions
    private fun checkAndRequestPermissions(view: View, onPermissionGranted: () -> Unit) {
        // Both read and write storage permissions must be held. The system dialog is shown only
        // the first time, tracked by a persisted flag; later refusals get a snackbar pointing to
        // the app's settings page.
        val activity = requireActivity()
        val context = requireContext()
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hasRequestedPermissionsBefore = sharedPreferences.getBoolean(KEY_HAS_REQUESTED_PERMISSIONS, false)

        val hasReadStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWriteStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        if (hasReadStoragePermission && hasWriteStoragePermission) {
            onPermissionGranted()
        } else {
            if (!hasRequestedPermissionsBefore) {
                val snackbar = Snackbar.make(
                    view,
                    "我们需要访问您的存储权限用于支持音频编辑和伴奏提取等功能，例如进行音频采样、混音等。",
                    Snackbar.LENGTH_LONG
                )
                val snackbarView = snackbar.view
                // The layout params are switched to top gravity so the snackbar shows at the top
                // of the screen rather than the bottom.
                val params = snackbarView.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                snackbarView.layoutParams = params
                // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
                requestPermissions(REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE)
                // Saved as soon as the dialog is requested, whatever the user answers, so every
                // later click without the permissions takes the settings branch.
                sharedPreferences.edit().putBoolean(KEY_HAS_REQUESTED_PERMISSIONS, true).apply()
                snackbar.show()
            } else {
                val snackbar = Snackbar.make(view, "存储权限被拒绝，请前往设置手动开启。",Snackbar.LENGTH_LONG)
                val snackbarView = snackbar.view
                val params = snackbarView.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                snackbarView.layoutParams = params
                snackbar.setAction("设置") {
                    // Opens this app's details page in system settings, identified by its package
                    // name.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", context.packageName, null)
                    startActivity(intent)
                }
                snackbar.show()
            }
            // Store the action to be executed after the permissions are granted
            pendingAction = onPermissionGranted
        }
    }

    /**
     * The stored action runs only if every requested permission was granted. An empty results
     * array, as when the request is interrupted, counts as a denial and leaves pendingAction in
     * place.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(requireContext(), "权限已授予", Toast.LENGTH_SHORT).show()

                    // 在权限被授予后执行保存的动作
                    pendingAction?.invoke()
                    // Cleared so that a later grant does not replay this click a second time.
                    pendingAction = null // 清除保存的动作
                } else {
                    Toast.makeText(requireContext(), "权限被拒绝，部分功能将无法使用", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Hides the bottom navigation on every start and shows it again only when
     * MainActivity.isShowing() returns false.
     */
    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()
        if (!(activity as MainActivity).isShowing()) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }
    // 打开文件选择器
    fun openAudioFilePicker() {
        try {
            // ACTION_GET_CONTENT restricted to audio types; the chosen item comes back to
            // onActivityResult under reqCode.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "audio/*" // 设置类型为音频
            startActivityForResult(intent, reqCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有找到适合打开此文件类型的应用", Toast.LENGTH_LONG).show()
        }
    }

    // 处理文件选择结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or any other request code is ignored.
        if (requestCode == reqCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                // The chosen content URI is taken from the result intent's data.
                postAudioToServer(it.data!!)
            }
        }
    }

    /**
     * Shows the spinner, copies the picked audio into the cache, and asks the shared local
     * separation instance to extract the single track named by leixing. The output is a WAV file
     * in the public Music directory, named with the current millisecond time. onFinish and onFail
     * post back to the main looper before touching views.
     */
    private fun postAudioToServer(uri: Uri) {
        spinKitView.visibility = View.VISIBLE
        val context = requireContext()
        // 根据Uri获取音频文件
        val audioFile = getAudioFileFromUri(uri, context)

        // 获取音频分离工具的实例
        val audioSeparation = HAELocalAudioSeparationFile.getInstance()
        // Holds exactly one entry, so each run extracts a single track.
        val outInstruments: MutableList<String> = ArrayList()
        // 这是需要分离的音频类型
        outInstruments.add(leixing)
        // 设置分离声部
        audioSeparation.setInstruments(outInstruments)

        // 音频分离后的输出文件路径
        val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path
        // 文件的命名
        val audioName = "output_audio_${System.currentTimeMillis()}.wav"
        // 开始音频分离的方法
        audioSeparation.startSeparationTask(
            audioFile?.absolutePath,
            downloadPath, audioName,
            object : AudioSeparationCallBack {

                // Per-track progress results are ignored; only the complete list passed to
                // onFinish is used.
                override fun onResult(state: SeparationBean) {

                }
                override fun onFinish(outs: List<SeparationBean>) {
                    // 音频分离成功
                    Handler(Looper.getMainLooper()).post {
                        hideLoading()

                        Log.d("aaa", outs.toString())
                        if (outs.isNotEmpty()) {
                            // Only the first output is used, which matches the single instrument
                            // requested above.
                            val audioUri = outs[0].outAudioPath
                            // 导航到 BanzouFragment 并传递 audioUri
                            passUriToNextFragment(audioUri)
                        } else {
                            // 处理音频分离后没有输出文件的情况
                            Toast.makeText(this@HomeFragment.context, "音频分离后，没有可用的输出文件", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFail(code: Int) {
                    // 音频分离失败。您可以通过code码查找错误原因。
                    Handler(Looper.getMainLooper()).post {
                        hideLoading()
                        // Shows the raw numeric failure code from the SDK.
                        Toast.makeText(requireContext(), code.toString(), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onCancel() {
                    // 音频分离被取消。
                    hideLoading()
                    Toast.makeText(requireContext(), "音源分离被取消", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Opens the URI read-only and copies its bytes into a new cache file named audio*.mp3,
     * whatever the real format is. It returns null when the resolver gives no descriptor or when
     * copying throws IOException. The nested use blocks close the descriptor and both streams.
     */
    fun getAudioFileFromUri(uri: Uri, context: Context): File? {
        return try {
            val fd = context.contentResolver.openFileDescriptor(uri, "r")
            if (fd != null) {
                val inputStream = FileInputStream(fd.fileDescriptor)
                val file = File.createTempFile("audio", ".mp3", context.cacheDir)
                val outputStream = FileOutputStream(file)
                fd.use { inputStream.use { outputStream.use { inputStream.copyTo(outputStream) } } }
                file
            } else {
                null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
    /**
     * Joins both parameters, a millisecond-precision timestamp, and a random number from 1000 to
     * 9999 (the upper bound of nextInt is exclusive). For example, "song" and "vocals" give
     * "song-vocals-<timestamp>-4821.mp3".
     */
    fun generateUniqueFileName(param1: String, param2: String): String {
        val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
        val dateStr = sdf.format(Date())
        val randomNum = Random.nextInt(1000, 10000)
        return "$param1-$param2-$dateStr-$randomNum.mp3"
    }

    private fun showLoading() {
        spinKitView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        spinKitView.visibility = View.GONE
    }

    /**
     * An empty path shows a toast instead of navigating. Otherwise banzouFragment receives the
     * path under "url", with "speed" and "pitch" set to 1f.
     */
    private fun passUriToNextFragment(audioUri: String) {

        if (audioUri.isNotEmpty()) {

            val bundle = Bundle().apply {
                putString("url", audioUri)
                putFloat("speed", 1f)
                putFloat("pitch", 1f)
            }

            findNavController().navigate(R.id.banzouFragment, bundle)
        } else {
            // 如果没有获取到音频文件URI，显示一条消息给用户
            Toast.makeText(context, "未能获取音频文件", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the launch options (top-level and second-level menu IDs, saved drafts, export to the
     * public Music directory with a trailing slash) and starts the editor activity. A failed
     * launch reports through onFailed, whose message is shown in a toast.
     */
    private fun launchAudioEditor() {
        try {

            //功能菜单
            val customMenuList= arrayListOf<Int>(
                100
            )
            //二级功能菜单
            val secondMenuList= arrayListOf<Int>(
                200,
                203,
                210,
                209,
                204,
                201,
            )
            var path =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path +"/"

            // 创建音频编辑参数配置
            val options = AudioEditorLaunchOption  .Builder()
                .setCustomMenuList(customMenuList)
                .setSecondMenuList(secondMenuList)
                .setDraftMode(AudioEditorLaunchOption.DraftMode.SAVE_DRAFT)
                .setExportPath(path)
                .build()

            val audioEditorUIManager = HAEUIManager.getInstance()

            audioEditorUIManager.launchEditorActivity(requireContext(), options, object : LaunchCallback {
                override fun onFailed(errCode: Int, errMsg: String?) {
                    // 启动失败的错误码和原因
                    Toast.makeText(requireContext(), errMsg, Toast.LENGTH_SHORT).show()

                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "Error launching the audio editor", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Matches the request made in checkAndRequestPermissions against the callback in
     * onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 123
    /**
     * Both permissions are requested together, and the pending action runs only if every one of
     * them is granted.
     */
    private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
