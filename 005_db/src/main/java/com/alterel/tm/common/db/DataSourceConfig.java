/*
 * Spring configuration that declares two beans: a Hikari connection pool whose settings are bound
 * from app.datasource keys, which can come from db.properties on the classpath, and a
 * DatabaseFactoriesList that maps database types to adapter factories.
 */
package com.alterel.tm.common.db;

import com.alterel.tm.dba.core.DatabaseAdapterFactory;
import com.alterel.tm.dba.core.DatabaseFactoriesList;
import com.alterel.tm.dba.core.DatabaseType;
import com.alterel.tm.dba.factories.DatabaseFactoriesListImpl;
import com.alterel.tm.dba.factories.MySQLAdapterFactory;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:db.properties")
public class DataSourceConfig {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The builder sets no URL or credentials; Spring binds the app.datasource.* keys onto the
     * returned HikariDataSource, so the key names must match Hikari's own properties.
     */
    @Bean( "dataSource" )
    @ConfigurationProperties("app.datasource")
    public DataSource getDataSource() {

        DataSource ds =  DataSourceBuilder
                .create()
                .type(HikariDataSource.class)
                .build();

        return ds;

    }

    @Bean(name = "factoriesList")
    public DatabaseFactoriesList getFactoriesList() {

        // Only mysql is registered, so this map holds no entry for any other DatabaseType.
        Map<DatabaseType , DatabaseAdapterFactory> adapterMap = new HashMap<>();

        adapterMap.put( DatabaseType.mysql , new MySQLAdapterFactory() );

        DatabaseFactoriesListImpl result = new DatabaseFactoriesListImpl();
        result.setMap( adapterMap );
        return result ;

    }

}
