// Stand-in for Google Play services' AdView (play-services-ads is not served): a plain, empty view
// that shows and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is ever fetched or shown.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * With no ad loaded, the listener is never called.
     */
    public void setAdListener(AdListener listener) {
    }
}
