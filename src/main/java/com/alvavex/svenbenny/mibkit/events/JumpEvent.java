/*
 * mVerticalPosition defaults to -1, which is its value in a path-only jump.
 */
package com.alvavex.svenbenny.mibkit.events;

/** Goes to a vertical: by position (mPath null) or by a path such as /id/block/action, //block or /. */
public class JumpEvent {
    public String mPath;
    public int mVerticalPosition = -1;
}
