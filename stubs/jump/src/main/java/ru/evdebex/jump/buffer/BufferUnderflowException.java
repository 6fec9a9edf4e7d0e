// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.buffer;

import ru.evdebex.jump.JumpException;

/** Thrown when more bytes are read than the buffer holds. */
public class BufferUnderflowException extends JumpException {

    public BufferUnderflowException(String message) {
        super(message);
    }
}
