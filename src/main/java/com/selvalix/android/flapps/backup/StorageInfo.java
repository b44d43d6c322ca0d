/*
 * Formats the size of the data partition and the device's total memory as readable strings.
 * Storage figures come from StatFs on the data directory, as block count times block size.
 * getTotalMemory reads ActivityManager.MemoryInfo.totalMem.
 */
package com.selvalix.android.flapps.backup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Detects info about the device.
 */
public class StorageInfo 
{
    /**
     * Get available storage.
     * @return
     */
    public static String getAvailableStorage() 
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Bytes available to the app, computed as available blocks times block size.
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Get total storage.
     * @return
     */
    public static String getTotalStorage()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);        
    }
    
    /**
     * Format size from bytes to KB and MB.
     * @param size
     * @return
     */
    public static String formatSize(long size) 
    {
        String suffix = "B";

        // Integer division truncates, and MB is the largest unit: 1536 gives 1KB, and 3 GB shows
        // as 3,072MB.
        if (size >= 1024) 
        {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) 
            {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // Commas are inserted every three digits from the right, so "3072" gets one at offset 1
        // and becomes "3,072".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) 
        {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }    
    
    public static String getTotalMemory(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long totalMem = mi.totalMem;
        
        String suffix = "B";
        if (totalMem >= 1024) 
        {
            suffix = "KB";
            totalMem /= 1024;
            if (totalMem >= 1024) 
            {
                suffix = "MB";
                totalMem /= 1024;
            }
        }
        // Unlike formatSize, this adds no comma grouping, so 3 GB reads 3072MB.
        return totalMem + suffix;
    }
}
