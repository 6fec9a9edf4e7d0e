/*
 * Holds a message for the user, an optional stack trace rendered as text and a timeout. It is
 * built either from a message alone or from a message, a throwable and a timeout.
 */
package com.alterel.tm.kdh.web.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MessageResponse {
    private String message;
    private String stackTrace;
    private Integer timeout;

    public MessageResponse(String message) {
        this.message = message;
    }

    public MessageResponse(String message, Throwable throwable, int timeout) {
        // A null message is replaced here with a generic server-error text, while the message-only
        // constructor keeps null as given.
        this.message = message == null ? "Server error occured. Please contact support." : message;
        if (throwable != null) {
            // Writes the full trace, causes included, into a string; with a null throwable,
            // stackTrace stays null.
            StringWriter errors = new StringWriter();
            throwable.printStackTrace(new PrintWriter(errors));
            this.stackTrace = errors.toString();
        }
        this.timeout = timeout;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Auto-unboxes the Integer field; an instance built with the message-only constructor leaves
     * timeout null, so this call returns 0.
     */
    public int getTimeout() {
        return timeout == null ? 0 : timeout;
    }
}
