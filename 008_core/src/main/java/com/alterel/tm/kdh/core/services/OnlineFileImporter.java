/*
 * Imports a file read from an input stream on behalf of a user and returns an
 * OnlineFileImportResult; any Exception may be thrown.
 */
package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.user.User;

import java.io.InputStream;

public interface OnlineFileImporter {

	public OnlineFileImportResult importFile(InputStream source, User user) throws Exception;

}
