/*
 * Wires a statistics collector whose storage writes through the imported data source, and
 * registers the certificate issue endpoint with lifecycle hooks. The storage comes from a plain
 * method rather than a bean, so it exists only inside the collector.
 */
package com.alterel.tm.cah.web.config;

import com.alterel.tm.cah.core.cad.integration.endpoint.CertificateIssueEndpoint;
import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.common.stat.DatabaseStatStorage;
import com.alterel.tm.common.stat.StatisticsCollectorImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Конфигурация сборщика статистики и конечной точки выпуска сертификатов
 */
@Configuration
@Import(DataSourceConfig.class)
public class IOPConfig {

    @Autowired
    private DataSourceConfig dataSourceConfig;

    /**
     * This method is not annotated as a bean, so each call creates a new storage instance.
     */
    public DatabaseStatStorage getDatabaseStatStorage() {
        DatabaseStatStorage databaseStatStorage = new DatabaseStatStorage();
        databaseStatStorage.setDataSource(dataSourceConfig.getDataSource());
        return databaseStatStorage;
    }

    @Bean
    public StatisticsCollectorImpl getStatisticsCollector() {
        StatisticsCollectorImpl statCollector = new StatisticsCollectorImpl();
        statCollector.setStorage(getDatabaseStatStorage());
        return statCollector;
    }

    /**
     * The container calls endpointRegistered after creating the endpoint and calls
     * endpointUnregistered when the context closes.
     */
    @Bean(name = "certificateIssueEndpoint", initMethod = "endpointRegistered", destroyMethod = "endpointUnregistered")
    public CertificateIssueEndpoint getCertificateIssueEndpoint() {
        return new CertificateIssueEndpoint();
    }

}
