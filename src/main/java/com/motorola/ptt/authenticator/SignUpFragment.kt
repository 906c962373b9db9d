/*
 * One screen serves both email and phone recovery. Each subclass passes the argument key that its
 * account text is read from. The button opens LoginFragment's password-reset page in the web view
 * activity.
 */
package com.motorola.ptt.authenticator

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.motorola.ptt.R
import com.motorola.ptt.subscription.WebviewActivity

/** Account recovery: sets a new password for the typed account on the subscription page. */
open class SignUpFragment(private val key: String) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sign_up, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Shows empty text when the arguments are missing or lack the key, since setText then gets
        // null.
        view.findViewById<TextView>(R.id.text_view_account).text = arguments?.getString(key)
        view.findViewById<Button>(R.id.btn_set_password).setOnClickListener {
            startActivity(Intent(context, WebviewActivity::class.java)
                .putExtra("url-to-show", LoginFragment.PASSWORD_RESET_URL))
        }
    }
}

/**
 * Reads the shown account from the "email" argument.
 */
class SignUpEmailFragment : SignUpFragment("email")

class SignUpPhoneFragment : SignUpFragment("phone")
