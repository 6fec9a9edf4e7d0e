/*
 * Reply body tagged TYPE_PAGE_CHECKSUM_RESPONSE: the terminal identifier as a fixed-length string
 * of at most 8 characters, then reject and reason codes as unsigned bytes.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpTag(TNMSMessage.TYPE_PAGE_CHECKSUM_RESPONSE)
@JumpStructure(fields = {
        "terminalId",
        "rejectCode",
        "reasonCode"
})
public class PageChecksumResponse extends BaseTnmsBody {

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String terminalId;

    // Same code pair as in BlockLoadResponse; each short holds the unsigned range 0 to 255.
    @JumpByte
    @JumpUnsigned
    public short rejectCode;

    @JumpByte
    @JumpUnsigned
    public short reasonCode;

    public PageChecksumResponse(String terminalId, short rejectCode, short reasonCode) {
        this.terminalId = terminalId;
        this.rejectCode = rejectCode;
        this.reasonCode = reasonCode;
    }

    public PageChecksumResponse() {
    }

}
