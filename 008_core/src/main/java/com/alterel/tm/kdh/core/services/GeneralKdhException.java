/*
 * Checked exception for application-level failures, carrying a message and optionally its
 * underlying cause.
 */
package com.alterel.tm.kdh.core.services;

/**
 * Application level exceptions with meaningful description.
 */
public class GeneralKdhException extends Exception {

	private static final long serialVersionUID = -35544776421833990L;
	
	public GeneralKdhException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

	public GeneralKdhException(final String message) {
		super(message);
	}


}
