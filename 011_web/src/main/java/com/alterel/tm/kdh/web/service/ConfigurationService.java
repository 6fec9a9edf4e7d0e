/*
 * Declares configuration operations that read setting groups, update many parameters at once with
 * errors keyed by string, add and remove rows by code, and set one value at a time.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.web.model.config.ConfigError;
import com.alterel.tm.kdh.web.model.config.ConfigSettingsGroupJSON;

import java.util.List;
import java.util.Map;

public interface ConfigurationService {

    List<ConfigSettingsGroupJSON> getConfigGroups(boolean includeHiddenOnes);

    /**
     * Errors come back keyed by string, so callers look them up per parameter.
     */
    Map<String, ConfigError> updateGroupParameters(Map<String, String> parameters);

    void addRow(String code);

    void removeRow(String code, int rowIndex);

    ConfigError setConfigValue(String code, String value);
}
