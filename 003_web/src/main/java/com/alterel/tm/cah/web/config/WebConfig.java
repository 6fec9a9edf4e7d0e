package com.alterel.tm.cah.web.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Класс конфигурации
 */

@Configuration
public class WebConfig {

    @Value("${server.port:8080}")
    private int serverProt;

    @Value("${server.servlet.context-path:/app}")
    private String serverServletContextPath;

    @Bean
    public ConfigurableServletWebServerFactory webServerFactory() {
        JettyServletWebServerFactory factory = new JettyServletWebServerFactory();
        factory.setPort(serverProt);
        factory.setContextPath(serverServletContextPath);
        return factory;
    }

}
