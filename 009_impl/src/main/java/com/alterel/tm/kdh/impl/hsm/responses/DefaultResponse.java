/*
 * Base for all parsed HSM replies: the body is 2 bytes of command, 2 bytes of response code, then
 * the payload, whose first byte subclasses read as a format tag. Subclasses call this constructor
 * first and then parse payload only when isResponseOk is true.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.common.utils.HexUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class DefaultResponse {

    public static final String KEY_BLOCK_FORMAT_TAG = "S";

    private static final String KEY_VARIANT_FORMAT_TAG = "U";

    public static final int KCV_LENGTH = 6;

    @Deprecated
    public final static int FAKE_KDH_LENGTH_FOR_BLOCK_KEYS = 4;

    protected final static Charset ASCII = Charset.forName("ASCII");

    protected String command;
    protected String responseCode;
    protected byte[] payload;
    protected String tag;

    public DefaultResponse(byte[] body) {
        // Bodies under 4 bytes have no complete response code, so they are rejected before any
        // field is set.
        if (body.length < 4) {
            throw new IllegalArgumentException("Incorrect response body length (<4)");
        }
        command = new String(body, 0, 2, ASCII);
        responseCode = new String(body, 2, 2, ASCII);
        // A body of exactly 4 bytes gives an empty tag and an empty payload.
        tag = body.length > 4 ? new String(body, 4, 1, ASCII) : "";
        // The payload keeps the tag byte at index 0; subclasses skip it themselves where needed.
        payload = Arrays.copyOfRange(body, 4, body.length);
    }

    public boolean isResponseOk() {
        return getResponseCode().equals("00");
    }

    public String getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String toString() {
        return "DefaultResponse, command: " + command + ", response code: " + responseCode + ", payload: " + HexUtils.toHex(payload);
    }

    public static String getCommandFromArray(byte[] a) {
        if (a.length < 2) {
            throw new IllegalArgumentException("Response body is less than two bytes!");
        }
        // Maps each byte straight to a char in 0..255, so it needs only two bytes and runs before
        // any constructor, which lets the factory choose a class.
        return new String(new char[]{(char) (a[0] & 0xFF), (char) (a[1] & 0xFF)});
    }

}
