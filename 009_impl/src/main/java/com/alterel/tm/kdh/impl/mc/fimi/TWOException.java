package com.alterel.tm.kdh.impl.mc.fimi;

/**
 * Checked exception for a TWO host that refused or failed a request.
 */
public class TWOException extends Exception {
    private static final long serialVersionUID = -2176240932981176532L;

    public TWOException(String message) {
        super(message);
    }

    public TWOException(String message, Throwable cause) {
        super(message, cause);
    }
}
