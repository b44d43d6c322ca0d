// Stand-in for Google Play services' AdListener (play-services-ads is not served). The stand-in
// AdView loads no ad, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Called when a tap on an ad leaves the application.
     */
    public void onAdLeftApplication() {
    }
}
