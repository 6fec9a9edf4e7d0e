/*
 * Unchecked exception whose message is always the fixed text set in its constructor.
 */
package com.alterel.tm.kdh.web.exceptions;

public class UnsupportedFeature extends RuntimeException {
    private static final long serialVersionUID = 4846928552176019994L;

    public UnsupportedFeature() {
        super("Unsupported feature.");
    }

}
