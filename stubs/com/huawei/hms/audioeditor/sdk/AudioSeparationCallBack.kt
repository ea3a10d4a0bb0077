// Stand-in for the HMS Audio Editor SDK's AudioSeparationCallBack (not served from any registry here).
package com.huawei.hms.audioeditor.sdk

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean

interface AudioSeparationCallBack {
    fun onResult(bean: SeparationBean)
    fun onFinish(beans: List<SeparationBean>)
    fun onFail(code: Int)
    fun onCancel()
}
