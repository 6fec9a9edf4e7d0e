package com.alterel.tm.kdh.core.misc;

/**
 *
 * Interface to access product specific configurations.
 *
 */
public interface ProductInformation {

	/**
	 * Component name used to look up this product's configuration.
	 */
	public static final String CONFIG_COMPONENT_NAME = "com.alterel.tm.kdh";

	/**
	 * Checks if a special debug version of the HSM certificates should be used.
	 * @return true if a debug certificate should be used, otherwise false
	 */
	public boolean isDebugCertificateUsed();
}
