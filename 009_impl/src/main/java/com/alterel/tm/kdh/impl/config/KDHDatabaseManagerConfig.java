/*
 * Builds the kdhDatabase manager bean. It combines the database type from db.properties, the
 * DataSource and factories list available through the imported DataSourceConfig, and the autowired
 * default-values manager. That manager is a client-specific bean, such as the one built by
 * getDefaultValuesDatabaseManager.
 */
package com.alterel.tm.kdh.impl.config;

import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.dba.core.DatabaseFactoriesList;
import com.alterel.tm.dba.core.DatabaseType;
import com.alterel.tm.kdh.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:db.properties")
@Import(DataSourceConfig.class)
public class KDHDatabaseManagerConfig {

    /**
     * Has no default, so startup fails if db.databaseType is absent or does not name a
     * DatabaseType constant.
     */
    @Value("${db.databaseType}")
    private DatabaseType databaseType;

    /**
     * Injected by type, so exactly one DefaultValuesDatabaseManager bean must be resolvable.
     */
    @Autowired
    private DefaultValuesDatabaseManager defaultValuesDatabaseManager;

    /**
     * Both parameters are resolved from the container by type when the bean is created.
     */
    @Bean("kdhDatabase")
    public KDHDatabaseManager getKDHDatabaseManager(DataSource dataSource, DatabaseFactoriesList factoriesList) {
        KDHDatabaseManager manager = new KDHDatabaseManager();
        manager.setDatabaseType(databaseType);
        manager.setDataSource(dataSource);
        manager.setFactoriesList(factoriesList);
        manager.setDefaultValuesDatabaseManager(defaultValuesDatabaseManager);
        return manager;
    }

}
