package com.motorola.ptt.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.model.profile.Profile

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profiles = MutableLiveData<List<Profile>>()
    val profilesResult: LiveData<List<Profile>> get() = profiles

    fun requestProfiles(list: List<Profile>) {
    }
}
