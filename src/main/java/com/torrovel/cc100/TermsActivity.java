/*
 * Shows the terms page for the locale's country and uses a bundled copy when loading fails.
 */
package com.torrovel.cc100;

import android.os.Bundle;

public class TermsActivity extends WebActivity {

    @Override
    public String getStartUrl() {
        // A country code of "ru" in any case selects the Russian pages; all other countries get
        // the English ones.
        if("ru".equalsIgnoreCase(getCountryCode().toLowerCase())) {
            return "https://pages.example/id_terms_ru.html";
        } else {
            return "https://pages.example/id_terms_en.html";
        }
    }

    @Override
    public String getFallbackUrl() {
        if("ru".equalsIgnoreCase(getCountryCode().toLowerCase())) {
            return "file:///android_asset/html/terms_ru.html";
        } else {
            return "file:///android_asset/html/terms_en.html";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
