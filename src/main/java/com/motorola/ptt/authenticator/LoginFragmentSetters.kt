package com.motorola.ptt.authenticator

import android.os.Bundle
import android.view.View
import com.motorola.ptt.compat.SupportAccountAuthenticatorFragment

// The login fragments set these Kotlin properties through their Java setter names.
fun LoginFragment.setCurrentUsername(value: String) { currentUsername = value }
fun LoginFragment.setCurrentPassword(value: String) { currentPassword = value }
fun LoginFragment.setCurrentNavigationAction(value: Int) { currentNavigationAction = value }
fun LoginFragment.setCurrentNavigationView(value: View?) { currentNavigationView = value }
fun SupportAccountAuthenticatorFragment.setResultBundle(bundle: Bundle?) { resultBundle = bundle }
