// Stand-in for the HMS Audio Editor UI's HAEUIManager (not served from any registry here; the editor screens are
// not rebuilt): it starts an Activity intent for the editor that carries the launch option.
package com.huawei.hms.audioeditor.ui.api

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.huawei.hms.audioeditor.sdk.LaunchCallback

class HAEUIManager private constructor() {

    fun launchEditorActivity(context: Context, option: AudioEditorLaunchOption, callback: LaunchCallback) {
        val intent = Intent(ACTION_EDITOR)
            .putExtra("exportPath", option.exportPath)
            .putIntegerArrayListExtra("customMenuList", option.customMenuList)
            .putIntegerArrayListExtra("secondMenuList", option.secondMenuList)
            .putExtra("draftMode", option.draftMode?.name)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            callback.onFailed(ERROR_NO_EDITOR, e.message)
        }
    }

    companion object {
        const val ACTION_EDITOR = "com.huawei.hms.audioeditor.ui.EDITOR"
        const val ERROR_NO_EDITOR = 1
        private val instance = HAEUIManager()

        fun getInstance() = instance
    }
}
