/*
 * Holds a text LiveData that starts with no value and is typed read-only to callers.
 */
package com.gallabex.banzou.page1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    val text: LiveData<String> = MutableLiveData()
}
