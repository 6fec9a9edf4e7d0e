/*
 * Builds the Spring Security filter chain and the authentication manager. Requests are tried
 * against the rules in configure(HttpSecurity) from top to bottom, and the first rule that matches
 * decides. Anything not listed needs only a logged-in user. Form logins are checked by
 * UserDetailServiceImpl with the BCrypt encoder defined here, so stored passwords must be BCrypt
 * hashes for a login to match.
 */
package com.alterel.tm.kdh.web.config;

import com.alterel.tm.kdh.web.service.impl.UserDetailServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Form login at /login/ against the users table; the authorities are the privilege names of the
 * user's role, and the key, device and user requests ask for the privileges that name them.
 * /api/devices/upload/ucms checks its own HTTP Basic header in the handler.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private UserDetailServiceImpl userDetailService;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.csrf().disable();
        // Rules without an HttpMethod apply to every verb, so /tmk/ needs canViewKeys for a POST
        // as well as a GET. The same path can need different authorities per verb: GET /api/tmk
        // needs canViewKeys, POST /api/tmk needs an expiry or compromise privilege, and PUT
        // /api/zmk needs canLoadZMK. mvcMatchers match paths the way Spring MVC maps them, not
        // only the literal string.
        http.authorizeRequests()
                .antMatchers("/api/devices/upload/ucms").permitAll()
                .mvcMatchers(HttpMethod.GET, "/api/tmk", "/api/tmk/types", "/api/tmk/history", "/api/zmk", "/api/zmk/history")
                    .hasAuthority("canViewKeys")
                .mvcMatchers("/tmk/", "/zmk/").hasAuthority("canViewKeys")
                .mvcMatchers(HttpMethod.GET, "/api/devices", "/api/devices/history").hasAuthority("canViewDevices")
                .mvcMatchers("/devices/").hasAuthority("canViewDevices")
                .mvcMatchers(HttpMethod.POST, "/api/tmk/upload").hasAuthority("canLoadTMK")
                .mvcMatchers(HttpMethod.PUT, "/api/zmk").hasAuthority("canLoadZMK")
                .mvcMatchers("/api/devices/upload", "/api/devices/upload/keys", "/api/devices/upload/statuses")
                    .hasAuthority("canLoadSN")
                .mvcMatchers("/api/devices/export/", "/api/devices/{id}/history/export").hasAuthority("canGenSNReports")
                .mvcMatchers("/api/tmk/export/", "/api/tmk/{id}/history/export", "/api/zmk/export/", "/api/zmk/{id}/history/export")
                    .hasAuthority("canGenTMKReports")
                .mvcMatchers(HttpMethod.POST, "/api/tmk").hasAnyAuthority("canSetExpDateTMK", "canSetCompromisedTMK")
                .mvcMatchers(HttpMethod.POST, "/api/zmk").hasAnyAuthority("canSetExpDateZMK", "canSetCompromisedZMK")
                .mvcMatchers(HttpMethod.POST, "/api/devices/updateStatus").hasAuthority("canSetDelNewForSN")
                .mvcMatchers("/users/").hasAnyAuthority("canEditUsers", "canEditRoles")
                .anyRequest().authenticated();

        // The login page has to be permitted, or reaching it would itself require a login. A
        // failed login goes to /login/?error, which the tests check.
        http.formLogin()
                .loginPage("/login/")
                .permitAll();

        // Logging out sends the browser to the login page with logout=true in the query.
        http.logout().logoutUrl("/logout/")
                .logoutSuccessUrl("/login/?logout=true")
                .permitAll();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // For each form login, Spring loads the user by name through the service and compares the
        // submitted password with the stored hash using passwordEncoder().
        auth.userDetailsService(userDetailService).passwordEncoder(passwordEncoder());
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // A strength of 10 means 2^10 hashing rounds per check. BCrypt stores the cost inside each
        // hash, so raising it slows new hashing and every login but still reads existing hashes.
        return new BCryptPasswordEncoder(10);
    }
}
