/*
 * Sets up the embedded Jetty server's port and context path from properties, and registers the
 * message source for the messages/messages bundle.
 */
package com.alterel.tm.kdh.web.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class WebConfig {
  /**
   * Falls back to port 8080 when server.port is not set.
   */
  @Value("${server.port:8080}")
  private int serverProt;

  /**
   * Without a configured context path, all mappings are served under /app.
   */
  @Value("${server.servlet.context-path:/app}")
  private String serverServletContextPath;

  @Bean
  public ConfigurableServletWebServerFactory webServerFactory() {
    JettyServletWebServerFactory factory = new JettyServletWebServerFactory();
    factory.setPort(serverProt);
    factory.setContextPath(serverServletContextPath);
    return factory;
  }

  /**
   * Texts of the bundle messages/messages, e.g. the request type names of the statistics log.
   */
  @Bean
  public ReloadableResourceBundleMessageSource messageSource() {
    ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
    // The classpath prefix loads messages/messages properties files, including locale variants,
    // from the classpath.
    messageSource.setBasename("classpath:messages/messages");
    // Properties files are read as UTF-8, so non-ASCII texts need no escaping.
    messageSource.setDefaultEncoding("UTF-8");
    return messageSource;
  }
}
