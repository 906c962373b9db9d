/*
 * One process-wide mutable choice that starts as DEFAULT; it is a plain field and is not saved, so
 * a new process starts at DEFAULT again.
 */
package com.motorola.ptt.accounts

/** The server environment that UrlUtils picks each URL for; the login screens' logo toggles it. */
object AccountOverrides {

    enum class Env { DEFAULT, PRODUCTION, STAGING, DEVELOPMENT }

    var environment: Env = Env.DEFAULT
}
