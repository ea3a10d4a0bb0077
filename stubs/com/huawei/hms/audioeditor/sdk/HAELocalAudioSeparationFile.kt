// Stand-in for the HMS Audio Editor SDK's local source separation (not served from any registry here, and no
// served package separates sources): off the main thread it writes outDir/name from the input file, a copy
// standing in for the separated part, and reports one SeparationBean per instrument set.
package com.huawei.hms.audioeditor.sdk

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean
import java.io.File
import java.io.IOException

class HAELocalAudioSeparationFile private constructor() {

    private var instruments: List<String> = emptyList()

    fun setInstruments(instruments: List<String>) {
        this.instruments = instruments
    }

    fun startSeparationTask(inAudioPath: String?, outAudioDir: String, outAudioName: String, callBack: AudioSeparationCallBack) {
        Thread {
            val out = File(outAudioDir, outAudioName)
            try {
                File(inAudioPath ?: throw IOException("no input")).copyTo(out, true)
            } catch (e: IOException) {
                return@Thread callBack.onFail(ERROR_READ_FILE)
            }
            // Every bean points at the same copied file; the SDK writes a separate track for each
            // instrument.
            val beans = instruments.map { SeparationBean(it, out.path) }
            beans.forEach(callBack::onResult)
            callBack.onFinish(beans)
        }.start()
    }

    companion object {
        const val ERROR_READ_FILE = 1001
        private val instance = HAELocalAudioSeparationFile()

        fun getInstance() = instance
    }
}
