/*
 * Builds argument-free navigation directions for the three actions leaving the email login screen,
 * each wrapping one action id in an ActionOnlyNavDirections.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor means only the companion's factory functions can be used.
 */
class EmailLoginFragmentDirections private constructor() {
  companion object {
    fun actionEmailLoginFragmentToPhoneLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_phoneLoginFragment)

    fun actionEmailLoginFragmentToMandatoryProfileActivity(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_mandatoryProfileActivity)

    fun actionEmailLoginFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_signUpEmailFragment)
  }
}
