/*
 * A mutable event for one stage of unpacking. For example, mProgress 30 of mNumOfEntries 120 means
 * a quarter of the entries are done.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The unpacking of a downloaded .mib archive (mMIBPath) into its issue folder (mDecompressPath):
 * started, mProgress of mNumOfEntries entries done, then done with its result.
 */
public class DecompressEvent {
    public String mMIBPath;
    public String mDecompressPath;
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public int mProgress;
    public int mNumOfEntries;
}
