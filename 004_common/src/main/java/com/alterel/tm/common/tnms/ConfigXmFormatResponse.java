/*
 * Same layout as ConfigXmFormatRequest, a single fixed-length terminal identifier of at most 8
 * characters; only the tag differs, so the message type alone tells the two apart.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_CONFIG_XM_FORMAT_RESPONSE)
@JumpStructure(fields = {
        "terminalId"
})
public class ConfigXmFormatResponse extends BaseTnmsBody {

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String terminalId;

    public ConfigXmFormatResponse(String terminalId) {
        this.terminalId = terminalId;
    }

    public ConfigXmFormatResponse() {
    }
}
