// Stand-in for Google Play services' InstanceID (play-services-iid is not served): hands out a
// random token made on first request and kept for the life of the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance = null;
    private String token = null;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /**
     * Ignores its arguments and never throws, whereas InstanceID fetches a token for each sender
     * and scope.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
