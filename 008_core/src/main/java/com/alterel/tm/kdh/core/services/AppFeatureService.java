package com.alterel.tm.kdh.core.services;

/**
 *
 * Interface to trigger TMS - specific enabling/disabling UI app features.
 *
 *
 */
public interface AppFeatureService {

	/**
	 * Checks if host FIIDs are supported by the device under control.
	 *
	 * @return true if FIIDs are supported by host, otherwise false
	 */
	public boolean isHostFiidSupported();

	/**
	 * Checks if specific TMS functions like retry/stop are supported.
	 *
	 * @return true if they are, otherwise false
	 */
	public boolean isHostStopRetrySupported();

	/**
	 * Checks if key block mechanism is enabled
	 * @return true if they are, otherwise false
	 */
	public boolean isKeyBlockSupported();

}
