/*
 * Pairs the result of an operation with the details of a failure, if there was one.
 */
package com.alterel.tm.kdh.web.model;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OperationResultResponse {
    private Object result;
    private String stackTrace;
    private String stackTraceMessage; // exception message

    public OperationResultResponse(Object result, Exception exception) {
        this.result = result;
        // A null exception leaves both the message and the trace null; otherwise the message is
        // kept and the full trace is rendered to text.
        if (exception != null) {
            this.stackTraceMessage = exception.getMessage();
            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));
            this.stackTrace = errors.toString();
        }
    }

    public Object getResult() {
        return result;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getStackTraceMessage() {
        return stackTraceMessage;
    }

}
