/*
 * A mutable event naming an issue by its guid.
 */
package com.alvavex.svenbenny.mibkit.events;

/** Asks the pager showing the issue mIssueGUID which vertical it shows. */
public class IssueSelectedEvent {
    public String mIssueGUID;
}
