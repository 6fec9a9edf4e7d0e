/*
 * Sets the HTTP security rules of the web application: which paths need which role, form login at
 * /login/ with a custom failure handler, HTTP Basic, and logout. It also supplies the user lookup
 * service, a BCrypt password encoder and the DAO authentication provider built from both.
 */
package com.alterel.tm.cah.web.config;

import com.alterel.tm.cah.web.service.AuthenticationFailureChangePasswordHandler;
import com.alterel.tm.cah.web.service.DaoCAHAuthenticationProvider;
import com.alterel.tm.cah.web.service.impl.UserDetailServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true, jsr250Enabled = true)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private AuthenticationFailureChangePasswordHandler authenticationFailureChangePasswordHandler;

    @Value("${server.servlet.context-path:/app}")
    private String serverServletContextPath;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.csrf().disable();
        http.authorizeRequests()
                .requestMatchers(EndpointRequest.toAnyEndpoint()).hasRole("admin")
                .antMatchers("/login").anonymous()
                .antMatchers("/login/**").anonymous()
                .antMatchers("/rkl/**").anonymous()
                .antMatchers("/resources/**").permitAll()
                .antMatchers("/app/**").permitAll()
                .antMatchers("/users/**").access("hasRole('admin')")
                .antMatchers("/api/users/**").access("hasRole('admin')")
                .antMatchers("/api/**").access("hasRole('operator')")
                .antMatchers("/certs/**").access("hasRole('operator')")
                .antMatchers("/settings/**").access("hasRole('operator')")
                .antMatchers("/changePassword/**").permitAll()
                .antMatchers("/changePasswordSave").permitAll()
                .antMatchers("/actuator/**").hasRole("admin")
                .anyRequest().authenticated()
                .and()
                .httpBasic()
                .and()
                .logout()
                .permitAll();

        // Failed logins go to the custom handler instead of the default redirect, and the login
        // page stays open to everyone.
        http.formLogin()
                .loginPage("/login/")
                .failureHandler(authenticationFailureChangePasswordHandler)
                .permitAll();

        // After logging out, the user is sent back to the login page with logout=true in the query
        // string.
        http.logout().logoutUrl("/logout/")
                .logoutSuccessUrl("/login/?logout=true");

    }

    @Bean
    @Override
    public UserDetailServiceImpl userDetailsService() {
        return new UserDetailServiceImpl();
    }

    @Bean
    @Scope(value = "singleton")
    public DaoAuthenticationProvider authenticationProvider() {
        // Inside this configuration class, the calls to userDetailsService() and passwordEncoder()
        // return the container's singleton beans rather than new objects.
        DaoAuthenticationProvider authProvider
                = new DaoCAHAuthenticationProvider();
        authProvider.setUserDetailsService(userDetailsService());
        authProvider.setPasswordEncoder(passwordEncoder());
        return authProvider;
    }

    @Bean
    @Scope(value = "singleton")
    public PasswordEncoder passwordEncoder() {
        // Strength 10 means 2^10 hashing rounds. Stored passwords must already be BCrypt hashes
        // for matching to succeed.
        return new BCryptPasswordEncoder(10);
    }

}
