/*
 * Builds the A0 key-generation request: 0, the key type value, U, then the LMK ID as %NN.
 */
package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.kdh.core.mc.KeyType;

public class Generate3DESKeyCommand extends DefaultCommand {

    public Generate3DESKeyCommand(KeyType desiredKeyType, int lmk) {
        super("A0", "0" + desiredKeyType.getValue() + "U%" + String.format("%02d", lmk));
    }
}
