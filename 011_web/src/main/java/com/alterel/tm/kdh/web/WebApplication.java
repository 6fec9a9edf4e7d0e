/*
 * Spring Boot entry point that switches on JPA repositories and entity scanning under the kdh
 * packages, async execution and caching. It imports shared configuration classes and
 * component-scans the core, web and impl service packages. main starts the context. taskExecutor
 * supplies the executor that async work runs on.
 */
package com.alterel.tm.kdh.web;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.db.DataSourceConfig;
import com.alterel.tm.kdh.impl.config.BaseAppFeatureServiceImpl;
import com.alterel.tm.kdh.impl.config.EMailConfig;
import com.alterel.tm.kdh.impl.config.KDHDatabaseManagerConfig;

import java.util.concurrent.Executor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Excluding SecurityAutoConfiguration keeps Spring Boot from applying its default security setup.
 */
@SpringBootApplication(exclude = {SecurityAutoConfiguration.class})
@EnableConfigurationProperties
@EnableJpaRepositories(basePackages = { "com.alterel.tm.kdh" })
@EntityScan({ "com.alterel.tm.kdh.core.entity" })
@EnableAsync
@PropertySource("application.properties")
@Import({ BaseAppFeatureServiceImpl.class, ConfigPropertyHolder.class, DataSourceConfig.class,
    KDHDatabaseManagerConfig.class, EMailConfig.class })
@ComponentScan(basePackages = {
    "com.alterel.tm.kdh.core",
    "com.alterel.tm.kdh.web",
    "com.alterel.tm.kdh.impl.services",
    "com.alterel.tm.kdh.impl.hsm", "com.alterel.tm.kdh.impl.propertyconfig",
    "com.alterel.tm.kdh.impl.keyupdater", "com.alterel.tm.kdh.impl.importer"})
@EnableCaching
public class WebApplication {

  public static void main(String[] args) {
    SpringApplication.run(WebApplication.class, args);
  }

  // With @EnableAsync, Spring picks up a bean named taskExecutor as the default executor for
  // @Async methods.
  @Bean
  public Executor taskExecutor() {
     ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
     // Core and max size of 1 give a single worker thread, so queued tasks run one at a time in
     // submission order.
     executor.setCorePoolSize(1);
     executor.setMaxPoolSize(1);
     // Up to 500 tasks can wait. Beyond that, the default abort policy rejects new submissions
     // with an exception.
     executor.setQueueCapacity(500);
     executor.setThreadNamePrefix("convertKeyBlockTmk-");
     // initialize builds the backing thread pool from the settings above, so it must come after
     // the setters.
     executor.initialize();
     return executor;
  }
}
