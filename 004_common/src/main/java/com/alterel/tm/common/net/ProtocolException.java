/*
 * Checked exception base for protocol failures, with nested subclasses that carry the detail a
 * caller needs in order to react: a textual response code, a numeric field id, a TNMS reason code,
 * or a multi-application response code. The subclasses for wrong TNMS state and for timeouts carry
 * only a message. Each constructor forwards its message or cause to the superclass, so catching
 * ProtocolException covers every nested kind.
 */
package com.alterel.tm.common.net;

public class ProtocolException extends Exception {

    private static final long serialVersionUID = 1781366439250920034L;

    public ProtocolException() {
        super();
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    /** Thrown when a protocol error response code received from terminal */
    public static class ResponseCodeException extends ProtocolException {

        private static final long serialVersionUID = -5239701830164258318L;

        private String responseCode;

        public ResponseCodeException(String code) {
            // Builds the message from the code, so code "05" gives "Response code is not OK: 05".
            super("Response code is not OK: "+code);
            responseCode=code;
        }

        /**
         * Keeps the caller's message as is; the code is then available only through
         * getResponseCode.
         */
        public ResponseCodeException(String code, String message) {
            super(message);
            responseCode=code;
        }

        public String getResponseCode() {
            return responseCode;
        }
    }

    /** Thrown when incorrect field value received from terminal */
    public static class IncorrectFieldValue extends ProtocolException {

        private static final long serialVersionUID = -5668315999746914013L;

        /**
         * Numeric id of the field whose value was rejected, returned unchanged by getFieldId.
         */
        private int fieldId;

        public IncorrectFieldValue(int fieldId, String message) {
            super(message);
            this.fieldId=fieldId;
        }

        public int getFieldId() {
            return fieldId;
        }
    }

    /** Thrown when a TNMS response code other than 0 received from terminal */
    public static class TNMSReasonCodeException extends ProtocolException {

        private static final long serialVersionUID = -5668315999746914013L;

        private short reasonCode;

        public TNMSReasonCodeException(short reasonCode, String message) {
            super(message);
            this.reasonCode=reasonCode;
        }

        public short getReasonCode() {
            return reasonCode;
        }
    }

    /** Thrown when an outgoing TNMS message is tried to sent when TNMS stack is at the wrong state */
    public static class IncorrectTNMSStateException extends ProtocolException {

        private static final long serialVersionUID = 7482029822112442981L;

        public IncorrectTNMSStateException(String message) {
            super(message);
        }
    }

    /**
     * Carries a short response code for multi-application exchanges alongside the message, unlike
     * ResponseCodeException, which stores its code as a string.
     */
    public static class MultiApplicationError extends ProtocolException {

        private static final long serialVersionUID = 1082538493871142785L;

        private short responseCode;

        public MultiApplicationError(short responseCode, String message) {
            super(message);
            this.responseCode=responseCode;
        }

        public short getResponseCode() {
            return responseCode;
        }
    }

    /**
     * Offers only a no-argument constructor and a message-only constructor; it has no constructor
     * that takes a cause.
     */
    public static class TimeoutException extends ProtocolException {

        private static final long serialVersionUID = 3759705629719407909L;

        public TimeoutException() {
            super();
        }

        public TimeoutException(String message) {
            super(message);
        }
    }

}
