/*
 * Fallback body for type codes with no listed class; it keeps the bytes raw and has no JumpTag, so
 * getMessageType returns 0xff.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpStructure;

@JumpStructure(fields = "body")
public class UnknownTnmsMessage extends BaseTnmsBody {

    @JumpBinary(dataLength = DataLength.INFINITE)
    public byte[] body;

}
