/*
 * Body tagged TYPE_CONFIG_XM_FORMAT_REQUEST whose only field is a terminal identifier, declared as
 * a fixed-length string of at most 8 characters.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_CONFIG_XM_FORMAT_REQUEST)
@JumpStructure(fields = {
        "terminalId"
})
public class ConfigXmFormatRequest extends BaseTnmsBody {

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String terminalId;

    public ConfigXmFormatRequest(String terminalId) {
        this.terminalId = terminalId;
    }

    public ConfigXmFormatRequest() {
    }
}
