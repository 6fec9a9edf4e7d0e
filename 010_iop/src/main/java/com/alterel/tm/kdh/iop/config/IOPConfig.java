/*
 * Spring configuration that builds the IOP endpoints for certificate exchange, key requests and
 * key status updates, each wired to the same KDH service bean as both its history service and its
 * KDH service. Statistics go to a database-backed storage that uses the data source from the
 * imported DataSourceConfig. Each endpoint bean registers with the endpoint dispatcher through its
 * init method and unregisters through its destroy method, so endpoints become reachable only when
 * the context creates them. Component scanning pulls in the service, HSM, property, key updater,
 * importer and daemon implementations.
 */
package com.alterel.tm.kdh.iop.config;

import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.stat.DatabaseStatStorage;
import com.alterel.tm.common.stat.StatisticsCollectorImpl;
import com.alterel.tm.kdh.impl.config.IOPAppFeatureServiceImpl;
import com.alterel.tm.kdh.impl.services.BaseKdhServiceImpl;
import com.alterel.tm.kdh.iop.endpoints.CertificateExchangeEndpoint;
import com.alterel.tm.kdh.iop.endpoints.KeyRequestEndpoint;
import com.alterel.tm.kdh.iop.endpoints.KeyStatusUpdateEndpoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Конфигурация IOP-службы KDH: сервисы, статистика и обработчики запросов устройств.
 */
@Configuration
@Import({DataSourceConfig.class, IOPAppFeatureServiceImpl.class})
@ComponentScan(basePackages = {"com.alterel.tm.kdh.impl.services", "com.alterel.tm.kdh.impl.hsm",
        "com.alterel.tm.kdh.impl.propertyconfig",
        "com.alterel.tm.kdh.impl.keyupdater",
        "com.alterel.tm.kdh.impl.importer",
        "com.alterel.tm.kdh.impl.daemons"
})
public class IOPConfig {
    // Selected by name because the endpoints pass this one instance to both the history service
    // and the KDH service setters, so the bean has to fill both roles.
    @Autowired
    @Qualifier("kdhService")
    private BaseKdhServiceImpl baseKdhService;

    @Autowired
    private DataSourceConfig dataSourceConfig;

    /**
     * Хранилище статистики в базе данных
     */
    public DatabaseStatStorage getDatabaseStatStorage() {
        DatabaseStatStorage storage = new DatabaseStatStorage();
        storage.setDataSource(dataSourceConfig.getDataSource());
        return storage;
    }

    @Bean(initMethod = "init")
    public StatisticsCollectorImpl getStatisticsCollector() {
        StatisticsCollectorImpl collector = new StatisticsCollectorImpl();
        collector.setStorage(getDatabaseStatStorage());
        return collector;
    }

    /**
     * Обработчик запроса обмена сертификатами
     */
    @Bean(name = "certificateExchangeEndpoint", initMethod = "endpointRegistered",
            destroyMethod = "endpointUnregistered")
    public ServerSideEndpoint getCertificateExchangeEndpoint() {
        CertificateExchangeEndpoint endpoint = new CertificateExchangeEndpoint();
        endpoint.setHistoryService(baseKdhService);
        endpoint.setStatisticsCollector(getStatisticsCollector());
        endpoint.setKdhService(baseKdhService);
        return endpoint;
    }

    /**
     * Обработчик запроса загрузки ключей
     */
    @Bean(name = "keyRequestEndpoint", initMethod = "endpointRegistered",
            destroyMethod = "endpointUnregistered")
    public ServerSideEndpoint getKeyRequestEndpoint() {
        KeyRequestEndpoint endpoint = new KeyRequestEndpoint();
        endpoint.setHistoryService(baseKdhService);
        endpoint.setStatisticsCollector(getStatisticsCollector());
        endpoint.setKdhService(baseKdhService);
        return endpoint;
    }

    /**
     * Обработчик запроса обновления статуса ключей
     */
    @Bean(name = "keyStatusUpdateEndpoint", initMethod = "endpointRegistered",
            destroyMethod = "endpointUnregistered")
    public ServerSideEndpoint getKeyStatusUpdateEndpoint() {
        KeyStatusUpdateEndpoint endpoint = new KeyStatusUpdateEndpoint();
        endpoint.setHistoryService(baseKdhService);
        endpoint.setStatisticsCollector(getStatisticsCollector());
        endpoint.setKdhService(baseKdhService);
        return endpoint;
    }
}
