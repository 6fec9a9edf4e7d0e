/*
 * Holds the map from database types to adapter factories that DefaultDatabaseManager reads at
 * startup. The map is stored and returned as the same reference, so it is null until setMap is
 * called.
 */
package com.alterel.tm.dba.factories;

import com.alterel.tm.dba.core.DatabaseAdapterFactory;
import com.alterel.tm.dba.core.DatabaseFactoriesList;
import com.alterel.tm.dba.core.DatabaseType;

import java.util.Map;

public class DatabaseFactoriesListImpl implements DatabaseFactoriesList {
    private Map<DatabaseType, DatabaseAdapterFactory> map;

    @Override
    public Map<DatabaseType, DatabaseAdapterFactory> getAvailableFactories() {
        return map;
    }
    
    public void setMap(Map<DatabaseType, DatabaseAdapterFactory> value) {
        map = value;
    }
}
