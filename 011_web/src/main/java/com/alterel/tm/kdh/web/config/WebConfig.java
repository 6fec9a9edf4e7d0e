package com.alterel.tm.kdh.web.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebConfig {
  /**
   * Falls back to 8080 and context path /app when the properties are absent.
   */
  @Value("${server.port:8080}")
  private int serverProt;

  @Value("${server.servlet.context-path:/app}")
  private String serverServletContextPath;

  @Bean
  public ConfigurableServletWebServerFactory webServerFactory() {
    // Building the Jetty factory by hand means these two values are what this factory is given,
    // rather than Boot's defaults.
    JettyServletWebServerFactory factory = new JettyServletWebServerFactory();
    factory.setPort(serverProt);
    factory.setContextPath(serverServletContextPath);
    return factory;
  }

}
