/*
 * Builds the mailSender bean, a JavaMailSenderImpl whose host and port come from notify.email.host
 * and notify.email.port, falling back to localhost and 25 when those properties are absent.
 */
package com.alterel.tm.kdh.impl.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@Configuration
public class EMailConfig {

    @Value("${notify.email.host:localhost}")
    private String host;

    /**
     * A non-numeric value here fails property conversion when the bean is created.
     */
    @Value("${notify.email.port:25}")
    private int port;

    @Bean("mailSender")
    public JavaMailSenderImpl getMailSender() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(host);
        sender.setPort(port);
        return sender;
    }

}
