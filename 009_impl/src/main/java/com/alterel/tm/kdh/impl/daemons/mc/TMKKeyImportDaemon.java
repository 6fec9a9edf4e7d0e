package com.alterel.tm.kdh.impl.daemons.mc;

import com.alterel.tm.kdh.core.services.OnlineFileImporter;

/**
 * Polls the Raptor folder for the mc key files; the same work as the psp daemon, with the mc
 * importer handed in.
 */
public class TMKKeyImportDaemon extends com.alterel.tm.kdh.impl.daemons.psp.TMKKeyImportDaemon {

	public TMKKeyImportDaemon(OnlineFileImporter fileImporter) {
		super(fileImporter);
	}
}
