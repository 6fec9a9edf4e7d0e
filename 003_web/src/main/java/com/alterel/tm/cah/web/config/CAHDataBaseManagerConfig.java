/*
 * Builds the CAH database manager bean named cahDatabase from the data source and factory list
 * found in the context, with the database type read from db.properties. DataSourceConfig is
 * imported so that its beans can be passed in as method parameters.
 */
package com.alterel.tm.cah.web.config;

import com.alterel.tm.cah.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.cah.core.impl.CAHDatabaseManager;
import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.dba.core.DatabaseFactoriesList;
import com.alterel.tm.dba.core.DatabaseType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * Конфигурация менеджера БД CAH.
 */
@Configuration
@PropertySource("classpath:db.properties")
@Import({DataSourceConfig.class})
public class CAHDataBaseManagerConfig {

    // Startup fails if db.databaseType is missing, because no default is given.
    @Value("${db.databaseType}")
    private DatabaseType databaseType;
    private DefaultValuesDatabaseManager defaultValuesDatabaseManager;

    @Bean("cahDatabase")
    public CAHDatabaseManager cahDataBaseManager(DataSource dataSource, DatabaseFactoriesList factoriesList) {
        // All four setters run before the manager is returned, so the container only ever hands
        // out a fully configured instance.
        CAHDatabaseManager cahDatabaseManager = new CAHDatabaseManager();
        cahDatabaseManager.setDatabaseType(databaseType);
        cahDatabaseManager.setDataSource(dataSource);
        cahDatabaseManager.setFactoriesList(factoriesList);
        cahDatabaseManager.setDefaultValuesDatabaseManager(defaultValuesDatabaseManager);
        return cahDatabaseManager;
    }

}
