// Stand-in for SpinKit's SpinKitView (not served from any registry here): a plain loading view.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Ignores SpinKit's style and color attributes; the library's view draws the chosen animation.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
