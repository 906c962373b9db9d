/*
 * Gives typed navigation for the phone login screen. Each companion factory wraps one action ID,
 * to the mandatory profile activity or to phone sign-up, in an ActionOnlyNavDirections with no
 * arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.motorola.ptt.R

class PhoneLoginFragmentDirections private constructor() {
    companion object {
        fun actionPhoneLoginFragmentToMandatoryProfileActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_mandatoryProfileActivity)

        fun actionPhoneLoginFragmentToSignUpPhoneFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_signUpPhoneFragment)
    }
}
