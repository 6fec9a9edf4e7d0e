/*
 * Body tagged TYPE_TERMINAL_RESTART_REQUEST that holds a single restart type byte.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_TERMINAL_RESTART_REQUEST)
@JumpStructure(fields = {
        "restartType"
})
public class TerminalRestartRequest extends BaseTnmsBody {

    // Not marked JumpUnsigned and held in a signed byte, so values above 127 read back negative in
    // Java.
    @JumpByte
    public byte restartType;

    public TerminalRestartRequest(byte restartType) {
        this.restartType = restartType;
    }

    public TerminalRestartRequest() {
    }
}
