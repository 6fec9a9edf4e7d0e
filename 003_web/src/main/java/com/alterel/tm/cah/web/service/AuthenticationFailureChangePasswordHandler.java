/*
 * Spring Security failure handler that picks where a user goes after a failed login. Expired
 * credentials lead to a change-password page for the submitted username. Any other failure leads
 * back to the login page with an error flag.
 */
package com.alterel.tm.cah.web.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationFailureChangePasswordHandler implements AuthenticationFailureHandler {

    @Override public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
        AuthenticationException exception) throws IOException {
        if (exception instanceof CredentialsExpiredException) {
            // If the username parameter is absent, String.format writes "null" into the path.
            response.sendRedirect(String.format("%s/changePassword/%s", request.getContextPath(), request.getParameter("username")));
        }
        else {
            // getSession(false) creates no session, so the exception is stored only when a session
            // already exists. The later getSession() call then returns that same session.
            HttpSession session = request.getSession(false);
            if (session != null) {
                request.getSession().setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, exception);
            }
            response.sendRedirect(request.getContextPath() + "/login/?error=true");
        }
    }
}
