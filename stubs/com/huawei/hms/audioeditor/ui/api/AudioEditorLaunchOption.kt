// Stand-in for the HMS Audio Editor UI's AudioEditorLaunchOption (not served from any registry here).
package com.huawei.hms.audioeditor.ui.api

class AudioEditorLaunchOption private constructor(
    val customMenuList: ArrayList<Int>,
    val secondMenuList: ArrayList<Int>,
    val draftMode: DraftMode?,
    val exportPath: String?
) {
    enum class DraftMode { SAVE_DRAFT }

    class Builder {
        private var customMenuList = ArrayList<Int>()
        private var secondMenuList = ArrayList<Int>()
        private var draftMode: DraftMode? = null
        private var exportPath: String? = null

        fun setCustomMenuList(list: ArrayList<Int>) = apply { customMenuList = list }
        fun setSecondMenuList(list: ArrayList<Int>) = apply { secondMenuList = list }
        fun setDraftMode(mode: DraftMode) = apply { draftMode = mode }
        fun setExportPath(path: String) = apply { exportPath = path }
        fun build() = AudioEditorLaunchOption(customMenuList, secondMenuList, draftMode, exportPath)
    }
}
