/*
 * Message with root id 0xF2 carrying the sequence number, terminal id, a one-byte result code and
 * a length-prefixed ASCII text, encoded in the listed field order.
 */
package com.alterel.tm.common.ma;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;

@JumpRoot(id=0xF2)
@JumpStructure(fields={"seqNo", "terminalId", "responseCode", "responseText"})
public class SessionFinishRequest extends BaseMultiApplicationMessage {
    @JumpByte public short responseCode;
    // Starts empty rather than null, so a message built without text still has a value to encode.
    @JumpString(dataLength=DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH, encoding="ASCII") public String responseText="";
}
