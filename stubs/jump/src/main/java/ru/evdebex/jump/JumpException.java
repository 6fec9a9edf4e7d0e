// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump;

/** Checked error of marshalling and unmarshalling. */
public class JumpException extends Exception {

    public JumpException(String message) {
        super(message);
    }

    public JumpException(String message, Throwable cause) {
        super(message, cause);
    }
}
