/*
 * Reply body tagged TYPE_BLOCK_LOAD_RESPONSE that carries two unsigned single-byte codes, reject
 * code then reason code, in the order its JumpStructure lists them. The no-argument constructor
 * leaves both at zero.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpTag(TNMSMessage.TYPE_BLOCK_LOAD_RESPONSE)
@JumpStructure(fields = {
        "rejectCode",
        "reasonCode"
})
public class BlockLoadResponse extends BaseTnmsBody {

    @JumpByte
    @JumpUnsigned
    public short rejectCode;

    @JumpByte
    @JumpUnsigned
    public short reasonCode;

    public BlockLoadResponse(short rejectCode, short reasonCode) {
        this.rejectCode = rejectCode;
        this.reasonCode = reasonCode;
    }

    public BlockLoadResponse() {
    }
}
