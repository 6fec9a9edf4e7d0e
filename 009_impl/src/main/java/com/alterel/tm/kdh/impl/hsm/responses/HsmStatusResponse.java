/*
 * Reads status fields from an "NP" reply at fixed payload offsets; each getter checks the payload
 * length itself and returns a default when its field is absent, and the response code is not
 * checked.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import java.util.Arrays;

public class HsmStatusResponse extends DefaultResponse {

    public enum ConnectionType {

        TCP,
        UDP

    };

    public HsmStatusResponse(byte[] body) {
        super(body);
        // Any other command is rejected, so the getters only ever interpret status payloads.
        if (!command.equals("NP")) {
            throw new IllegalArgumentException();
        }
    }

    public int getBufferSize() {
        // Codes '0' to '3' map to 2, 8, 16 and 32; an empty payload or any other code gives 0.
        if (payload.length == 0) {
            return 0;
        }
        switch (payload[0]) {
            case '0':
                return 2;
            case '1':
                return 8;
            case '2':
                return 16;
            case '3':
                return 32;
        }
        return 0;
    }

    public ConnectionType getConnectionType() {
        // '0' means UDP and '1' means TCP; a short payload or any other value gives null.
        if (payload.length < 2) {
            return null;
        }

        switch (payload[1]) {
            case '0':
                return ConnectionType.UDP;
            case '1':
                return ConnectionType.TCP;
        }
        return null;
    }

    public int getMaxConnections() {
        // Payload bytes 2..3 as a decimal number, e.g. "64" gives 64; a short payload or
        // non-digits give -1.
        if (payload.length < 4) {
            return -1;
        }

        try {
            return Integer.parseInt(new String(Arrays.copyOfRange(payload, 2, 4), ASCII));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public String getReferenceNumber() {
        // Needs at least 13 bytes and returns the 9 characters at positions 4..12.
        if (payload.length < 13) {
            return null;
        }
        return new String(Arrays.copyOfRange(payload, 4, 13), ASCII);
    }

    public boolean isPCICompliant() {
        if (payload.length == 0) {
            return false;
        }
        return payload[0] == '1';
    }

}
