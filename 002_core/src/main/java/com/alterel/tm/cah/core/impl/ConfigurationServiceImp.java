/*
 * Reads and writes named settings stored as config_name/config_value rows in the cah_settings
 * table. Each call opens a fresh connection from the injected manager and closes it through
 * try-with-resources. The two readers run the same single-column search and differ only when the
 * name is missing: loadConfigValueByName throws, while findConfigValueByName returns null. Both
 * reject a name that matches more than one row. saveOrUpdateConfigValue asks findConfigValueByName
 * whether to insert or update, then commits.
 */
package com.alterel.tm.cah.core.impl;

import com.alterel.tm.cah.core.interfaces.ConfigurationService;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("configService")
public class ConfigurationServiceImp implements ConfigurationService {
    @Autowired
    private AppDatabaseManager dbManager;

    @Override
    public String loadConfigValueByName(String congfigParamName) throws SQLException {
        // StringUtils.isEmpty is true for null and "", so both are rejected before any connection
        // opens; a name made only of spaces passes and is searched as given.
        if (StringUtils.isEmpty(congfigParamName))
            throw new IllegalArgumentException("Config param is empty");

        String configValue = null;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> propertyList = adapter.search("cah_settings",
                    new Restriction(new ColumnRef("config_name"), congfigParamName, Restriction.Type.eq), null, null,
                    ColumnRef.asList("config_value"));

            // A missing setting is an error here, unlike in findConfigValueByName; callers that
            // can work without the setting should use that method instead.
            if (propertyList.isEmpty()) {
                throw new IllegalStateException(String.format("Настройки [%s] не найдена БД", congfigParamName));
            }
            // Duplicate rows for one name are refused rather than picking one, since the value
            // returned would otherwise depend on row order.
            if (propertyList.size() > 1) {
                throw new IllegalStateException(String.format("Для настройки [%s] найдено более одной записи",
                        congfigParamName));
            }
            // Exactly one row remains at this point; the cast assumes the adapter returns
            // config_value as a String.
            configValue = (String) propertyList.iterator().next().getColumnValue("config_value");
        }//try-with-resource
        return configValue;
    }

    @Override
    public String findConfigValueByName(String congfigParamName) throws SQLException {
        if (StringUtils.isEmpty(congfigParamName)) {
            throw new IllegalArgumentException("Config param is empty");
        }

        String configValue = null;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> propertyList = adapter.search("cah_settings",
                    new Restriction(new ColumnRef("config_name"), congfigParamName, Restriction.Type.eq), null, null,
                    ColumnRef.asList("config_value"));

            // saveOrUpdateConfigValue relies on this null to tell that the setting is new.
            if (propertyList.isEmpty()) {
                return null;
            }
            if (propertyList.size() > 1) {
                throw new IllegalStateException(String.format("Для настройки [%s] найдено более одной записи",
                        congfigParamName));
            }
            configValue = (String) propertyList.iterator().next().getColumnValue("config_value");
        }//try-with-resource
        return configValue;
    }

    @Override
    public void saveOrUpdateConfigValue(String congfigParamName, String newValue) throws SQLException {
        if (StringUtils.isEmpty(congfigParamName)) {
            throw new IllegalArgumentException("Config param is empty");
        }
        if (StringUtils.isEmpty(newValue)) {
            throw new IllegalArgumentException(String.format("Config value for param %s is Empty", congfigParamName));
        }

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = new ColumnValues();
            cv.addColumnValue("config_value", newValue);

            // This lookup runs on its own connection, separate from adapter, and a name with two
            // rows throws IllegalStateException here before anything is written. Example: saving
            // "x"="5" with no existing row adds config_name and inserts {config_value=5,
            // config_name=x}; with one existing row only its config_value is updated.
            if (findConfigValueByName(congfigParamName) == null) {
                cv.addColumnValue("config_name", congfigParamName);
                adapter.insert("cah_settings", cv);
            } else {
                adapter.update("cah_settings", Restriction.equal("config_name", congfigParamName), cv);
            }
            // One commit on the same adapter covers whichever branch wrote the row.
            adapter.commit();
        }//try-with-resource

    }
}
