package com.alterel.tm.dba.core;

import java.util.Map;

/**
 * Used to find out which database types can be used at run time.
 */
public interface DatabaseFactoriesList {

	/**
	 * Returns list of available DatabaseAdapterFactories in JRE.
	 * @return map containing DatabaseType to factory
	 */
	Map<DatabaseType, DatabaseAdapterFactory> getAvailableFactories();
}
