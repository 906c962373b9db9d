/*
 * Fills the screen with a WebView and loads the URL from the intent. The plain WebViewClient keeps
 * followed links inside this view instead of handing them to a browser.
 */
package com.motorola.ptt.subscription

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Shows the page in the "url-to-show" extra (account creation, password recovery). */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra("url-to-show")?.let { webView.loadUrl(it) }
    }
}
