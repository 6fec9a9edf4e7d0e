/*
 * Opens database adapters from a DataSource, using an adapter factory that is chosen once rather
 * than on every call. The setters must run first. Then afterPropertiesSet, which Spring calls on
 * an InitializingBean, resolves the factory for the database type from the factories list. After
 * that, openConnection passes each fresh connection to that factory under the fixed database name
 * "_APP_".
 */
package com.alterel.tm.dba.factories;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.DatabaseAdapterFactory;
import com.alterel.tm.dba.core.DatabaseFactoriesList;
import com.alterel.tm.dba.core.DatabaseType;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;

/**
 * Database manager that picks its adapter factory by database type
 */
public class DefaultDatabaseManager implements AppDatabaseManager, InitializingBean {
    private DatabaseType databaseType;
    private DatabaseAdapterFactory factory;
    private DataSource dataSource;
    private DatabaseFactoriesList factoriesList;
    
    @Override
    public void afterPropertiesSet() throws Exception {
        if (databaseType == null)
            throw new IllegalArgumentException("Database type is not set!");
        
        // A null factoriesList fails here with a NullPointerException, not the
        // IllegalArgumentException used for a missing or unsupported type.
        factory = factoriesList.getAvailableFactories().get(databaseType);
        if (factory == null)
            throw new IllegalArgumentException("Database type " + databaseType +  " not supported");
    }

    @Override
    public DatabaseAdapter openConnection() throws SQLException {
        return factory.open(dataSource.getConnection(), "_APP_");
    }
    
    public void setDatabaseType(DatabaseType value) {
        databaseType = value;
    }
    
    public DatabaseType getDatabaseType() {
        return databaseType;
    }
    
    public void setFactoriesList(DatabaseFactoriesList list) {
        factoriesList = list;
    }
    
    public void setDataSource(DataSource value) {
        this.dataSource = value;
    }
}
