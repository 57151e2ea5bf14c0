package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

/** The unpacking of an imported issue, which becomes a new product when done. */
public class ImportWizardDecompressEvent extends DecompressEvent {
}
