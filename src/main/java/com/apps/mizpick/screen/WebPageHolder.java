/*
 * Shows a web page inside the app in a WebView that is configured once when the holder is created
 * and reloaded through loadPage.
 */
package com.apps.mizpick.screen;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apps.mizpick.R;
import com.apps.mizpick.a.ScreenView;

public class WebPageHolder extends ScreenView {
    private WebView webView;

    public WebPageHolder(View view) {
        super(view);

        webView = this.view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A fixed 100 percent text zoom keeps page text from scaling with the system font size.
        webView.getSettings().setTextZoom(100);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // opening an external browser.
        webView.setWebViewClient(new WebViewClient());
    }

    public void loadPage(String url) {
        // History is cleared before the new load, so back navigation does not return to earlier
        // pages.
        webView.clearHistory();
        webView.loadUrl(url);
    }

    @Override
    public void show(boolean show, ScreenView before) {
        super.show(show, before);
    }
}
