package com.alterel.tm.kdh.impl.testapp;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.kdh.impl.config.BaseAppFeatureServiceImpl;
import com.alterel.tm.kdh.impl.config.EMailConfig;
import com.alterel.tm.kdh.impl.config.KDHDatabaseManagerConfig;
import com.alterel.tm.kdh.impl.daemons.KeyExpireChecker;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The KDH services as the programs join them (the web program's imports and scans, without the
 * web layer), plus the key expiry checker that the device service program scans.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableJpaRepositories(basePackages = { "com.alterel.tm.kdh" })
@EntityScan({ "com.alterel.tm.kdh.core.entity" })
@Import({ BaseAppFeatureServiceImpl.class, ConfigPropertyHolder.class, DataSourceConfig.class,
    KDHDatabaseManagerConfig.class, EMailConfig.class, KeyExpireChecker.class })
@ComponentScan(basePackages = {
    "com.alterel.tm.kdh.core",
    "com.alterel.tm.kdh.impl.services",
    "com.alterel.tm.kdh.impl.hsm", "com.alterel.tm.kdh.impl.propertyconfig",
    "com.alterel.tm.kdh.impl.keyupdater", "com.alterel.tm.kdh.impl.importer"})
@EnableCaching
public class KdhTestApplication {
}
