/*
 * Message with root id 0xF3 with the same layout as the 0xF2 request: sequence number, terminal
 * id, one-byte result code and length-prefixed ASCII text.
 */
package com.alterel.tm.common.ma;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;

@JumpRoot(id=0xF3)
@JumpStructure(fields={"seqNo", "terminalId", "responseCode", "responseText"})
public class SessionFinishResponse extends BaseMultiApplicationMessage{
    @JumpByte public short responseCode;
    // Starts empty rather than null, so a message built without text still has a value to encode.
    @JumpString(dataLength=DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH, encoding="ASCII") public String responseText="";
}
