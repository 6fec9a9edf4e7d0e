/*
 * Starts the Spring Boot application with JMS auto-configuration turned off. It scans for
 * components under all of com.alterel.tm, but looks for JPA repositories and entities only in the
 * core entity package. It also loads application.properties, binds configuration properties and
 * turns on scheduled tasks.
 */
package com.alterel.tm.cah.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jms.JmsAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Главный класс, запускающий приложения
 */

@SpringBootApplication(exclude = {JmsAutoConfiguration.class})
@EnableConfigurationProperties
@PropertySource("application.properties")
@ComponentScan(basePackages = {"com.alterel.tm"})
@EnableJpaRepositories(basePackages = {"com.alterel.tm.cah.core.entity"})
@EntityScan(basePackages = {"com.alterel.tm.cah.core.entity"})
@EnableScheduling
public class WebApplication {

	public static void main(String[] args) {
		// Builds and refreshes the application context, which also starts the embedded web server.
		SpringApplication.run(WebApplication.class, args);
	}
}
