package com.alterel.tm.common.net.sa;

import com.alterel.tm.common.sa.SAMessage;

/**
 * The last message sent on a session, kept for resending after a NAK, with its resend count.
 */
public class SAMessageBuffer {
    private SAMessage message;
    private int counter;

    /** Stores a newly sent message; a resend of the same message keeps its count. */
    public void insert(SAMessage message) {
        if (message != this.message) {
            counter = 0;
        }
        this.message = message;
    }

    public SAMessage getSAMessage() {
        return message;
    }

    /** Returns the count before this resend. */
    public int incrementCounter() {
        return counter++;
    }

    public void resetCounter() {
        counter = 0;
    }
}
