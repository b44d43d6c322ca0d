// Stand-in for Google Play services' Scope (not served on Maven Central): an OAuth scope a
// GoogleApiClient asks for.
package com.google.android.gms.common.api;

public class Scope {

    public Scope(String uri) {
    }
}
