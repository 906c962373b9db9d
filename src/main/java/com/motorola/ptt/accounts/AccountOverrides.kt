package com.motorola.ptt.accounts

/** The server environment the app talks to (switched from the login screen's logo). */
object AccountOverrides {
    enum class Env { DEFAULT, PRODUCTION, STAGING, DEVELOPMENT }

    @JvmStatic
    var environment: Env = Env.DEFAULT
}
