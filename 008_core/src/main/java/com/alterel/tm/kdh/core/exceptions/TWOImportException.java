/*
 * Checked exception holding a message and an optional cause. Its fixed serialVersionUID keeps
 * serialized instances compatible.
 */
package com.alterel.tm.kdh.core.exceptions;

public class TWOImportException extends Exception {
    private static final long serialVersionUID = -2532854037425418728L;

    public TWOImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TWOImportException(String message) {
        super(message);
    }
}
