/*
 * Each onBind call builds a new Authenticator and returns its binder; the service keeps no state.
 */
package com.motorola.ptt.accounts

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hands Android's account manager the app's authenticator. */
class AuthenticatorService : Service() {

    override fun onBind(intent: Intent?): IBinder = Authenticator(this).iBinder
}
