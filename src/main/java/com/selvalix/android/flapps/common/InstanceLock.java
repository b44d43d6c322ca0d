package com.selvalix.android.flapps.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Exclusive lock on the file "_" + lockName + ".lock" in the "locks" folder, taken with
 * FileChannel.tryLock.
 */
public class InstanceLock {

	/** Lock file */
	private RandomAccessFile randomAccessFile = null;
	
	/** Lock file channel */
	private FileChannel channel = null;
	
	/** Lock directory */
	private File lockDir = null;
	
	/** The lock once aquired. */
	private FileLock lock = null;
	
	/** Name of the lock */
	private String lockName = null;
	
	/**
	 * Releases the lock if the VM exits while it is held.
	 */
	private Thread shutdownHook = new Thread() {
		public void run() {
			release();
		}
	};
	
	public InstanceLock(Context context, String lockName) {
		this.lockName = lockName;
		this.lockDir = StorageFiles.getFilesFile(context, "locks");
		if (!this.lockDir.exists()) {
			lockDir.mkdirs();
		}
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	/**
	 * Execute a runnable in an exclusive mode. Waits up to 1500 msec for the lock,
	 * the runnable is run even when the lock was not acquired.
	 * @param runnable Runnable to execute
	 */
	public void runExclusive(Runnable runnable) {
		try {
			// The runnable runs whether or not the lock was obtained.
			tryAcquire(1500);
			runnable.run();
		} finally {
			release();
		}
	}
	
	/**
	 * Try to acquire a lock. When this function returns, it doesn't mean
	 * that the lock is acquired; it is necessary to check if the lock is
	 * held by us.
	 * 
	 * @param timeoutMiliseconds Timeout for it to get the lock held.
	 */
	private void tryAcquire(long timeoutMiliseconds) {
		
		// Check if lock is already held or timeout is 0.
		if (lock != null || timeoutMiliseconds <= 0) {
			return;
		}
		
		try {
			long deadline = System.currentTimeMillis() + timeoutMiliseconds;
			File lockFile = new File(lockDir, "_" + lockName + ".lock");
			randomAccessFile = new RandomAccessFile(lockFile, "rw");
			channel = randomAccessFile.getChannel();
	
			while (System.currentTimeMillis() < deadline) {
				try {
					// tryLock returns null while another process holds the lock. It throws
					// OverlappingFileLockException if this VM already holds it, and that is
					// treated as a failed attempt.
					lock = channel.tryLock();
					if (lock != null) {
						return;
					}
				} catch (Exception e) {
					// this may trigger an exception
				}
				
				// Polls every 50 ms, so a 1500 ms wait gives about 30 attempts.
				Thread.sleep(50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void release() {
		try {
			// This throws IllegalStateException when called from the hook during shutdown, hence
			// the empty catch.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (Exception e) {}
		
		// Lock first, then channel, then file. Each field is cleared only if its close succeeded.
		if (this.lock != null) {
			try {
				this.lock.release();
				this.lock = null;
			} catch (IOException e) {
			}
		}
		if (this.channel != null) {
			try {
				this.channel.close();
				this.channel = null;
			} catch (Exception e) {
			}
		}
		if (this.randomAccessFile != null) {
			try {
				this.randomAccessFile.close();
				this.randomAccessFile = null;
			} catch (Exception e) {
			}
		}
	}

}
