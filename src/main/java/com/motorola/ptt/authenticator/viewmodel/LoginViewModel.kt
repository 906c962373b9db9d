/*
 * Runs the login request on the IO dispatcher and suspends the caller until it finishes. The
 * request goes to SubscriptionLoginRetrieval's server URL with "login" appended.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the sign-in request to the subscription service. */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /** [userdata] is "user;base64(password)"; null when the service can't be reached. */
    suspend fun sendAccount(userdata: String): SubscriptionLoginResult? = withContext(Dispatchers.IO) {
        // The path is joined by plain concatenation, so the server URL must end with "/".
        SubscriptionLoginRetrieval(SubscriptionLoginRetrieval.getServerUrl(getApplication()) + "login").retrieve(userdata)
    }
}
