package com.alterel.tm.kdh.core.services;

/**
 * Interface for e-mail notification retry behavior.
 *
 *
 */
public interface NotificationService {

	/**
	 * Check if retries of e-mail notifications are enabled (i.e. if previous
	 * e-mail send tries failed due to errors and unprocessed e-mails CAN be
	 * retried later again).
	 *
	 * @return true if re-sends are enabled, otherwise false.
	 */
	public boolean isEMailRetryEnabled();

}
