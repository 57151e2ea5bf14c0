/*
 * Read by the reader and by every vertical to track which page is current.
 */
package com.alvavex.svenbenny.mibkit.events;

/** The vertical now shown by the pager of the issue mIssueGUID (-1 when another issue is shown). */
public class VerticalSelectedEvent {
    public int mPosition;
    public String mIssueGUID;
}
