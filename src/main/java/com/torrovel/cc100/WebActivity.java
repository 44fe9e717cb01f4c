/*
 * Base for screens that show one web page: subclasses supply a start URL and a fallback URL.
 * onCreate configures the WebView with zoom, JavaScript and automatic image loading, installs the
 * error handler and then loads the start page.
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Shows a web page and falls back to a bundled copy when loading fails.
 */
public abstract class WebActivity extends Activity {

    WebView webView;

    public abstract String getStartUrl();
    public abstract String getFallbackUrl();

    /**
     * Returns the country part of the current configuration's locale, for example "RU" for ru_RU,
     * which the subclasses compare with "ru".
     */
    protected String getCountryCode() {
        Locale locale;
        String country;
        locale = getResources().getConfiguration().locale;
        country = locale.getCountry();
        return country;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shelp);

        webView = (WebView) findViewById(R.id.helpwebview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // A load error switches the view to the bundled asset page from getFallbackUrl(), unless
        // that page itself failed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Without this check, a fallback page that fails would reload itself after each
                // error.
                if (!getFallbackUrl().equals(failingUrl))
                    webView.loadUrl(getFallbackUrl());
            }
        });

        // The client is installed before this first load, so an error on the start page already
        // switches to the fallback.
        webView.loadUrl(getStartUrl());
    }
}
