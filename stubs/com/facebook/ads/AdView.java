// Stand-in for the Audience Network's banner AdView: an empty view of no height; no ad is loaded
// (the ad server cannot be reached here).
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
    /**
     * Ignores placementId and adSize, which the real AdView uses.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
        // No network: nothing to load.
    }

    public void destroy() {
        // Nothing was loaded: nothing to release.
    }
}
