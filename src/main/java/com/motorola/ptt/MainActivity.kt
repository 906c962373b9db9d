package com.motorola.ptt

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.authenticator.AuthenticatorActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account, sign in first.
        if (AccountHelper.getCurrentAccount(this) == null) {
            startActivity(Intent(this, AuthenticatorActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
    }

    fun getFloatingActionButton(): FloatingActionButton = findViewById(R.id.fab)
}
