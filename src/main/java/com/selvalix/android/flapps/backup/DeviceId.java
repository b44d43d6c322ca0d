/*
 * Produces an identifier stored as the first line of the DeviceId file in the app's files
 * directory. When that file is missing, empty or unreadable, a new one is generated and written.
 * getHashedDeviceId gives a salted, lowercased hash of that identifier through Checksums.hash.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;

import com.selvalix.android.flapps.common.Checksums;
import com.selvalix.tools.log.FaLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceId
{
    
    private Context context = null;
   
    public DeviceId(Context context)
    {
        this.context = context;
    }
    
    public String getDeviceId()
    {
        File devFile = new File(this.context.getFilesDir(), "DeviceId");
        String deviceId = null;
        try
        {
            if (devFile.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(devFile));
                // readLine returns null for an empty file, which leads to regeneration below.
                deviceId = br.readLine();
                br.close();
            }
            
        }
        catch (IOException e)
        {
            /* Ignore. */
        }
        
        if (deviceId == null)
        {
            UUID uuid = UUID.randomUUID();
            // The id is base62 of the current millis, a dash, then base62 of the absolute low 64
            // bits of a random UUID.
            deviceId = encodeBase62(System.currentTimeMillis()) + "-" + encodeBase62(Math.abs(uuid.getLeastSignificantBits()));
            FaLog.info("Generating new deviceId: {}", deviceId);
            try
            {
                // A failed write is ignored, so this id is returned but a later call would
                // generate a different one.
                BufferedWriter bw = new BufferedWriter(new FileWriter(devFile));
                bw.write(deviceId);
                bw.newLine();
                bw.close();
            }
            catch (IOException e)
            {
                /* Ignore. */
            }
        }
        
        return deviceId;
    }
    
    public String getHashedDeviceId()
    {
        // A fixed prefix is prepended before hashing, and the result is lowercased.
        String hash = Checksums.hash("SALT_PLACEHOLDER" + getDeviceId()).toLowerCase();
        return hash;
    }
    
    public static char[] key = "KEY_PLACEHOLDER".toCharArray();
        
    /**
     * Digits are appended least significant first with radix 62, the alphabet length. For 62 the
     * remainders are 0 and then 1, giving "01".
     */
    public String encodeBase62(long n)
    {
        String s;
        if (n == 0) s = "0";
        else
        {
            StringBuilder sb = new StringBuilder();
            int radix = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
            do
            {
                long r = n % radix;
                sb.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt((int) r));
                n /= radix;
            }
            while (n != 0);
            s = sb.toString();
        }
        return s;
    }
    
}
