// Stand-in for the HMS Audio Editor SDK's LaunchCallback (not served from any registry here).
package com.huawei.hms.audioeditor.sdk

interface LaunchCallback {
    fun onFailed(errCode: Int, errMsg: String?)
}
