/*
 * Exception hierarchy for failures when talking to the HSM. HsmException is the common base, so
 * one catch covers both nested subclasses. HsmMessageFormatException carries the caller's own
 * text. HsmCodeException turns the response code returned by the HSM into a readable message,
 * using a static table filled once when the class is initialised. Because that table is private to
 * HsmCodeException, only its constructor reads it.
 */
package com.alterel.tm.kdh.core.exceptions;

import com.alterel.tm.kdh.core.services.GeneralKdhException;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends GeneralKdhException, so handlers written for that type also receive HSM failures. Both
 * constructors simply pass message and cause upward.
 */
public class HsmException extends GeneralKdhException {
    private static final long serialVersionUID = 8082635127048065059L;

    public HsmException(String message, Throwable cause) {
        super(message, cause);
    }

    public HsmException(String message) {
        super(message);
    }

    /**
     * A separate type for message-format problems, so a handler can tell them apart from a
     * non-success response code without parsing text.
     */
    public static class HsmMessageFormatException extends HsmException {
        private static final long serialVersionUID = -3502444342858252393L;

        public HsmMessageFormatException(String message, Throwable cause) {
            super(message, cause);
        }

        public HsmMessageFormatException(String message) {
            super(message);
        }
    }

    /**
     * Carries only a response code. The exception message is built entirely from that code and the
     * table below.
     */
    public static class HsmCodeException extends HsmException {
        private static final long serialVersionUID = -7133060457239432029L;

        /**
         * Exact string lookup. "15" gives "HSM response code: 15. Invalid input data (...)", while
         * "5", lowercase "a1" or an absent code like "03" give "HSM response code: 03. Unknown
         * response code." A null code also falls to the unknown branch, because
         * HashMap.containsKey(null) is false here.
         */
        public HsmCodeException(String responseCode) {
            super(String.format("HSM response code: %s. %s", responseCode,
                    HSM_RESPONSE_CODES.containsKey(responseCode) ? HSM_RESPONSE_CODES.get(responseCode)
                            : "Unknown response code."));
        }

        /**
         * Filled in the static block below, which runs during class initialisation and so always
         * before any constructor can read the table. Keys are two-character codes, and a repeated
         * put would silently overwrite the earlier text.
         */
        private static final Map<String, String> HSM_RESPONSE_CODES = new HashMap<>();

        static {
            // "00" is in the table too, so an exception built with it reads "No error". Callers
            // decide which codes count as failures.
            HSM_RESPONSE_CODES.put("00", "No error");
            HSM_RESPONSE_CODES.put("01", "Verification failure or warning of imported key parity error");
            HSM_RESPONSE_CODES.put("02", "Key inappropriate length for algorithm");
            HSM_RESPONSE_CODES.put("04", "Invalid key type code");
            HSM_RESPONSE_CODES.put("05", "Invalid key length flag");
            HSM_RESPONSE_CODES.put("10", "Source key parity error");
            HSM_RESPONSE_CODES.put("11", "Destination key parity error or key all zeros");
            HSM_RESPONSE_CODES.put("12", "Contents of user storage not available. Reset, power-down or overwrite");
            HSM_RESPONSE_CODES.put("13", "Invalid LMK Identifier");
            HSM_RESPONSE_CODES.put("14", "PIN encrypted under LMK pair 02-03 is invalid");

            HSM_RESPONSE_CODES.put("15", "Invalid input data (invalid format, invalid characters, or not enough data provided)");
            HSM_RESPONSE_CODES.put("16", "Console or printer not ready or not connected");
            HSM_RESPONSE_CODES.put("17", "HSM not authorized, or operation prohibited by security settings");
            HSM_RESPONSE_CODES.put("18", "Document format definition not loaded");
            HSM_RESPONSE_CODES.put("19", "Specified Diebold Table is invalid");

            HSM_RESPONSE_CODES.put("20", "PIN block does not contain valid values");
            HSM_RESPONSE_CODES.put("21", "Invalid index value, or index/block count would cause an overflow condition");
            HSM_RESPONSE_CODES.put("22", "Invalid account number");
            HSM_RESPONSE_CODES.put("23", "Invalid PIN block format code. (Use includes where the security setting to " +
                    "implement PCI HSM limitations on PIN Block format usage is applied, and a Host command attempts to " +
                    "convert a PIN Block to a disallowed format.)");
            HSM_RESPONSE_CODES.put("24", "PIN is fewer than 4 or more than 12 digits in length");
            HSM_RESPONSE_CODES.put("25", "Decimalization Table error");
            HSM_RESPONSE_CODES.put("26", "Invalid key scheme");
            HSM_RESPONSE_CODES.put("27", "Incompatible key length");
            HSM_RESPONSE_CODES.put("28", "Invalid key type");
            HSM_RESPONSE_CODES.put("29", "Key function not permitted");

            HSM_RESPONSE_CODES.put("30", "Invalid reference number");
            HSM_RESPONSE_CODES.put("31", "Insufficient solicitation entries for batch");
            HSM_RESPONSE_CODES.put("32", "LIC007 (AES) not installed");
            HSM_RESPONSE_CODES.put("33", "LMK key change storage is corrupted");

            HSM_RESPONSE_CODES.put("39", "Fraud detection");

            // Codes in the 40s report internal or licensing failures inside the HSM, not bad input
            // from this side.
            HSM_RESPONSE_CODES.put("40", "Invalid checksum");
            HSM_RESPONSE_CODES.put("41", "Internal hardware/software error: bad RAM, invalid error codes, etc.");
            HSM_RESPONSE_CODES.put("42", "DES failure");
            HSM_RESPONSE_CODES.put("43", "RSA Key Generation Failure");
            HSM_RESPONSE_CODES.put("47", "Algorithm not licensed");

            HSM_RESPONSE_CODES.put("49", "Private key error, report to supervisor");
            HSM_RESPONSE_CODES.put("51", "Invalid message header");
            HSM_RESPONSE_CODES.put("65", "Transaction Key Scheme set to None");
            HSM_RESPONSE_CODES.put("67", "Command not licensed");
            HSM_RESPONSE_CODES.put("68", "Command has been disabled");

            HSM_RESPONSE_CODES.put("69", "PIN block format has been disabled");

            HSM_RESPONSE_CODES.put("74", "Invalid digest info syntax (no hash mode only)");
            HSM_RESPONSE_CODES.put("75", "Single length key masquerading as double or triple length key");
            HSM_RESPONSE_CODES.put("76", "Public key length error");
            HSM_RESPONSE_CODES.put("77", "Clear data block error");
            HSM_RESPONSE_CODES.put("78", "Private key length error");
            HSM_RESPONSE_CODES.put("79", "Hash algorithm object identifier error");

            HSM_RESPONSE_CODES.put("80", "Data length error. The amount of MAC data (or other data) is greater than " +
                    "or less than the expected amount.");
            HSM_RESPONSE_CODES.put("81", "Invalid certificate header");
            HSM_RESPONSE_CODES.put("82", "Invalid check value length");
            HSM_RESPONSE_CODES.put("83", "Key block format error");
            HSM_RESPONSE_CODES.put("84", "Key block check value error");

            HSM_RESPONSE_CODES.put("85", "Invalid OAEP Mask Generation Function");
            HSM_RESPONSE_CODES.put("86", "Invalid OAEP MGF Hash Function");
            HSM_RESPONSE_CODES.put("87", "OAEP Parameter Error");

            // The 90s codes describe damage to the request in transit: parity, an LRC mismatch, or
            // an out-of-range count in an async packet.
            HSM_RESPONSE_CODES.put("90", "Data parity error in the request message received by the HSM");
            HSM_RESPONSE_CODES.put("91", "Longitudinal Redundancy Check (LRC) character does not match the value " +
                    "computed over the input data (when the HSM has received a transparent async packet)");
            HSM_RESPONSE_CODES.put("92", "The Count value (for the Command/Data field) is not between limits, or " +
                    "is not correct (when the HSM has received a transparent async packet)");

            // Letter-prefixed codes cover LMK compatibility and key block structure. Lookup is
            // case-sensitive, so these keys match only in uppercase.
            HSM_RESPONSE_CODES.put("A1", "Incompatible LMK schemes");
            HSM_RESPONSE_CODES.put("A2", "Incompatible LMK identifiers");
            HSM_RESPONSE_CODES.put("A3", "Incompatible keyblock LMK identifiers");
            HSM_RESPONSE_CODES.put("A4", "Key block authentication failure");
            HSM_RESPONSE_CODES.put("A5", "Incompatible key length");
            HSM_RESPONSE_CODES.put("A6", "Invalid key usage");
            HSM_RESPONSE_CODES.put("A7", "Invalid algorithm");
            HSM_RESPONSE_CODES.put("A8", "Invalid mode of use");
            HSM_RESPONSE_CODES.put("A9", "Invalid key version number");
            HSM_RESPONSE_CODES.put("AA", "Invalid export field");
            HSM_RESPONSE_CODES.put("AB", "Invalid number of optional blocks");
            HSM_RESPONSE_CODES.put("AC", "Optional header block error");
            HSM_RESPONSE_CODES.put("AD", "Key status optional block error");
            HSM_RESPONSE_CODES.put("AE", "Invalid start date/time");
            HSM_RESPONSE_CODES.put("AF", "Invalid end date/time");

            // The B-series continues the key block checks, covering modes, optional blocks and
            // change fields.
            HSM_RESPONSE_CODES.put("B0", "Invalid encryption mode");
            HSM_RESPONSE_CODES.put("B1", "Invalid authentication mode");
            HSM_RESPONSE_CODES.put("B2", "Miscellaneous keyblock error");
            HSM_RESPONSE_CODES.put("B3", "Invalid number of optional blocks ");
            HSM_RESPONSE_CODES.put("B4", "Optional block data error");
            HSM_RESPONSE_CODES.put("B5", "Incompatible components");
            HSM_RESPONSE_CODES.put("B6", "Incompatible key status optional blocks");
            HSM_RESPONSE_CODES.put("B7", "Invalid change field");
            HSM_RESPONSE_CODES.put("B8", "Invalid old value");
            HSM_RESPONSE_CODES.put("B9", "Invalid new value");

            // Last entries. Any code not put in this block falls through to "Unknown response
            // code." in the constructor.
            HSM_RESPONSE_CODES.put("BA", "No key status block in the keyblock");
            HSM_RESPONSE_CODES.put("BB", "Invalid wrapping key");
            HSM_RESPONSE_CODES.put("BC", "Repeated optional block");
            HSM_RESPONSE_CODES.put("BD", "Incompatible key types");
            HSM_RESPONSE_CODES.put("BE", "Invalid keyblock header ID");
        }

    }
}
