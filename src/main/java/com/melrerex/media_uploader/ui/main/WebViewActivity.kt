/*
 * Reads a title, a URL and a loader flag from the intent built by createIntent, configures the
 * WebView, then loads the URL. The optional loader is dismissed by the client's page-finished
 * callback.
 */
package com.melrerex.media_uploader.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.base.BaseActivity
import kotterknife.bindView

/**
 * Shows a page in a WebView under a toolbar with the given title. Links open inside the view,
 * and Back walks the page history before closing the screen.
 */
class WebViewActivity : BaseActivity() {

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val webView: WebView by bindView(R.id.web_view)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)

        // A missing TITLE extra leaves the toolbar without a title.
        toolbar.title = intent.getStringExtra(TITLE)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_azure)
        toolbar.setNavigationOnClickListener { finish() }

        // Both settings are off by default in WebView. Enabling them lets pages run scripts and
        // use Web Storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Any client, even one overriding only onPageFinished, keeps link navigation inside this
        // view instead of handing it to another app.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // The loader, when asked for, covers the screen only until the first page is
                // loaded.
                dismissLoader()
            }
        }

        // The loader is shown before loadUrl, so it is already up when the first onPageFinished
        // dismisses it.
        if (intent.getBooleanExtra(SHOW_LOADER_DIALOG, false)) {
            showLoader()
        }
        // createIntent always puts URL, so an intent built elsewhere without it throws
        // NullPointerException here.
        webView.loadUrl(intent.getStringExtra(URL)!!)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val URL = "URL"
        private const val SHOW_LOADER_DIALOG = "SHOW_LOADER_DIALOG"

        fun createIntent(context: Context, title: String, url: String, showLoaderDialog: Boolean = false): Intent {
            return Intent(context, WebViewActivity::class.java)
                .putExtra(TITLE, title)
                .putExtra(URL, url)
                .putExtra(SHOW_LOADER_DIALOG, showLoaderDialog)
        }
    }
}
