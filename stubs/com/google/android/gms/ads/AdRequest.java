// Stand-in for Google Play services' AdRequest (play-services-ads is not served): an empty request
// that the stand-in AdView ignores.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
