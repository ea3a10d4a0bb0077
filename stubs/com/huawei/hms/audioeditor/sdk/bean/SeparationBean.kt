// Stand-in for the HMS Audio Editor SDK's SeparationBean (not served from any registry here): one separated part.
package com.huawei.hms.audioeditor.sdk.bean

data class SeparationBean(val instrument: String, val outAudioPath: String)
