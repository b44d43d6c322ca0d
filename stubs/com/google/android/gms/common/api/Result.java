// Stand-in for Google Play services' Result (not served on Maven Central): what a PendingResult
// delivers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
