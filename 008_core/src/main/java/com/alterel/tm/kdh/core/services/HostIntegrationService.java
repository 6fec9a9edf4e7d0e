package com.alterel.tm.kdh.core.services;

/**
 * Interface for operations to handle retry behaviors for outgoing requests
 * (from KDH to host system).
 *
 *
 */
public interface HostIntegrationService {

	/**
	 * Check if retries of key two operation or e-mail notifications are enabled
	 * (i.e. if previous requests failed due to errors and unprocessed requests CAN
	 * be retried later again).
	 *
	 * @return true if retries are enabled, otherwise false.
	 */
	public boolean isRetriesEnabled();

	/**
	 * Get number of minutes to wait after an unsuccessful key two operation for
	 * a retry.
	 *
	 * @return number of minutes to wait for such a retry
	 */
	public int getRetryPeriod();

	/**
	 * Get number of minutes to wait after an unsuccessful e-mail send before next retry to send e-mail.
	 *
	 * @return number of minutes to wait for such a retry
	 */
	public int getEMailRetryPeriod();

	/**
	 * Stop retrying a key request for this host if not succeeded yet and no
	 * retry action is scheduled. This has
	 * no effect if key two messages were processed or are currently being
	 * processed. Increments the stop counter unless it is already marked to
	 * be stopped.
	 *
	 * @param hostId target host or -1 for all
	 */
	public void stopKeyTwoProcessing(long hostId);

	/**
	 * Start immediately the retrying of a key request for this host if such
	 * a request is waiting for result from Host authorizer. Decrements the stop
	 * counter unless it is already zero.
	 *
	 * @param hostId target host or -1 for all
	 */
	public void retryKeyTwoProcessing(long hostId);

	/**
	 * Stop e-mail notification from being sent to a host after an unsuccessful attempt.
	 *
	 * @param hostId Host ID or -1 for all hosts (both INBOUND and OUTBOUND)
	 */
	public void stopEMailNotification(long hostId);

	/**
	 * Retry e-mail send to a host immediately.
	 *
	 * @param hostId Host id or -1 for all (both INBOUND and OUTBOUND)
	 */
	public void retryEMailNotification(long hostId);
}
