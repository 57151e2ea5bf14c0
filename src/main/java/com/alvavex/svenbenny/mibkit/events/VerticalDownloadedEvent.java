package com.alvavex.svenbenny.mibkit.events;

/** A vertical's files arrived: the pager shows it again. */
public class VerticalDownloadedEvent {
}
