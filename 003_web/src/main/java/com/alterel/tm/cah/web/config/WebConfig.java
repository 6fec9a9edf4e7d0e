package com.alterel.tm.cah.web.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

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
        // a refused page and a missing one show the views of ExceptionController instead of
        // Spring's JSON error (the server's default error page /error)
        factory.addErrorPages(new ErrorPage(HttpStatus.FORBIDDEN, "/error/403/"),
                new ErrorPage(HttpStatus.NOT_FOUND, "/error/404/"));
        return factory;
    }

}
