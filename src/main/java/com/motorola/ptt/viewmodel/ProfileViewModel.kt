/*
 * Gives screens LiveData of my profile and of a list of profiles, filled by repository callbacks;
 * callers request with getMyProfile or requestProfiles and observe the matching result.
 */
package com.motorola.ptt.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.repository.ProfileRepository

/** Profiles for the screens: mine (fetch and send) and other users' (by address). */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ProfileRepository(application)

    private val myProfile = MutableLiveData<Profile?>()
    /**
     * postValue lets the repository callbacks deliver from any thread; screens get only the
     * read-only views.
     */
    val myProfileResult: LiveData<Profile?> get() = myProfile

    private val profiles = MutableLiveData<List<Profile>>()
    val profilesResult: LiveData<List<Profile>> get() = profiles

    /** Emits my profile on myProfileResult, or null when the server could not give it. */
    fun getMyProfile(forceRefresh: Boolean) = repository.getMyProfile(forceRefresh) { myProfile.postValue(it) }

    /** Sent by the app-wide repository, so it completes after this model is cleared. */
    fun sendProfile(profile: Profile) = repository.sendProfile(profile)

    /**
     * Each answer replaces the whole list on profilesResult.
     */
    fun requestProfiles(list: List<Profile>) = repository.getProfiles(list) { profiles.postValue(it) }
}
