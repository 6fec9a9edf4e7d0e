/*
 * Opens database adapters from a configured DataSource. openConnection first looks up an adapter
 * factory for the configured database type in a static table, so an unsupported type fails before
 * any connection is borrowed. It then takes a connection, runs the factory's test statement when
 * there is one, and hands the connection and the configured database name to the factory. The
 * table is filled once at class load and maps only mysql. An SQLException from the test or from
 * open closes the connection before it is rethrown.
 */
package com.alterel.tm.dba.factories;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.DatabaseAdapterFactory;
import com.alterel.tm.dba.core.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DataSourceWrappedManager implements AppDatabaseManager {
    private static Map<DatabaseType, DatabaseAdapterFactory> factories;
    
    static {
        factories = new HashMap<>();
        factories.put(DatabaseType.mysql, new MySQLAdapterFactory());
    }
    
    private String dbName;
    private DatabaseType databaseType;
    private DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource;
    }
    
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public DatabaseType getDatabaseType() {
        return databaseType;
    }
    
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }
    
    public String getDbName() {
        return dbName;
    }
    
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    
    @Override
    public DatabaseAdapter openConnection() throws SQLException {
        DatabaseAdapterFactory factory = factories.get(this.databaseType);
        if (factory == null)
            throw new SQLException("Database type " + this.databaseType + " is not supported (yet)");
        
        Connection cn = dataSource.getConnection();
        try {
            String q = factory.getConnectionTestStatement();
            if (q != null) {
                try (Statement s = cn.createStatement()) {
                    s.execute(q);
                } 
            }
            // On success the connection is not closed here, because it now belongs to the returned
            // adapter.
            return factory.open(cn, this.dbName);
        } catch (SQLException ex) {
            cn.close();
            throw ex;
        }
    }
}
