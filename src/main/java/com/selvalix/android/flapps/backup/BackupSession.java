/*
 * Keeps one lazily created session that owns a PushRegistrar. init passes the context to its push
 * registration and to StringDecoder.init. verify clears the shared instance when isCloudEnabled
 * reports false, so the next getInstance call builds a new session and registrar.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;

public class BackupSession
{
    private static BackupSession instance = null;
    
    private PushRegistrar sessionStore = null;
    
    public static BackupSession getInstance()
    {
        // The instance is created on first use with no synchronization, so this assumes calls come
        // from a single thread.
        if (instance == null)
        {
            instance = new BackupSession();
        }
        return instance;
    }
    
    public static void reset()
    {
        instance.verify(null);
    }
    
    private BackupSession()
    {
        sessionStore = new PushRegistrar();
    }
    
    public void init(Context context)
    {
        sessionStore.sendPushRegistration(context);
        StringDecoder.init(context);
    }
    
    public void verify(Context context)
    {
        if (!sessionStore.isCloudEnabled(context))
        {
            instance = null;
            BackupSession.reset();
        }
    }
}
