/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.alterel.tm.cah.web.exception;

public class LastAdminException extends Exception {

	private static final long serialVersionUID = -5601667322491184869L;

	public LastAdminException(String message) {
		super(message);
	}
}
