/*
 * Builds the EI RSA key-pair request; the two nested enums only supply the usage and encoding
 * codes placed in the payload.
 */
package com.alterel.tm.kdh.impl.hsm.commands;

public class GenerateRSAKeyPairCommand extends DefaultCommand {

    public static enum KeyType {
        SIGN_ONLY("0"),
        KEY_MAN_ONLY("1"),
        SIGN_AND_KEY_MAN("2"),
        ICC("3"),
        GENERAL("4");

        private String value;

        private KeyType(String value) {
            this.value = value;
        }
    }

    public static enum EncRule {
        UNSIGNED("01"),
        TWO_COMPLEMENT("02");

        private String value;

        private EncRule(String value) {
            this.value = value;
        }
    }

    public GenerateRSAKeyPairCommand(KeyType keyType, int keySize, EncRule encodingRule, int lmk) {
        // Example: SIGN_ONLY, 1024, UNSIGNED and LMK 2 give payload 0102401%02, while a size of
        // 512 pads to 0512.
        super("EI",
                String.format("%s%04d%s%%%02d", keyType.value, keySize, encodingRule.value, lmk));
    }
}
