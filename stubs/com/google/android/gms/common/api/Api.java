// Stand-in for Google Play services' Api (not served on Maven Central): names an API a
// GoogleApiClient is built for (only Drive.API here).
package com.google.android.gms.common.api;

public class Api {
}
