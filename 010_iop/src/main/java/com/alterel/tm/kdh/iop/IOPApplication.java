package com.alterel.tm.kdh.iop;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.config.MinaSocketConfig;
import com.alterel.tm.kdh.impl.config.EMailConfig;
import com.alterel.tm.kdh.impl.config.KDHDatabaseManagerConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Device service of KDH: the ISO 8583 endpoints of {@link com.alterel.tm.kdh.iop.config.IOPConfig} on the
 * ports of the ports file, and the file and host daemons, on the same database as the KDH web program.
 */
@SpringBootApplication
@EnableConfigurationProperties
@EnableJpaRepositories(basePackages = {"com.alterel.tm.kdh"})
@EntityScan({"com.alterel.tm.kdh.core.entity"})
@Import({MinaSocketConfig.class, ConfigPropertyHolder.class, KDHDatabaseManagerConfig.class, EMailConfig.class})
public class IOPApplication {

    public static void main(String[] args) {
        SpringApplication.run(IOPApplication.class, args);
    }
}
