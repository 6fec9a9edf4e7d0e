/*
 * Declares reading and saving named configuration values as strings, with two known keys and their
 * int defaults.
 */
package com.alterel.tm.cah.core.interfaces;

import java.sql.SQLException;

public interface ConfigurationService {

    final static String QUEUE_SIZE_CONFIG_FIELD = "queue_size";
    /**
     * Stored values come back as String, so callers parse them before comparing with these int
     * defaults.
     */
    final static int QUEUE_SIZE_CONFIG_DEFAULT_VALUE = 100;

    final static String MINIMUM_DAYS_EXPARIED_CONFIG_FIELD = "minimum_days_exparied";
    final static int MINIMUM_DAYS_EXPARIED_CONFIG_DEFAULT_VALUE = 180;

    public String findConfigValueByName( String name ) throws SQLException;

    public String loadConfigValueByName( String name ) throws SQLException;

    public void saveOrUpdateConfigValue( String name, String value ) throws SQLException;
}
