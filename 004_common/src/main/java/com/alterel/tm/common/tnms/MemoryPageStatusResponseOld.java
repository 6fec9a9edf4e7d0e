/*
 * Reply body tagged TYPE_MEMORY_PAGE_STATUS_RESPONSE: a BCD page count, then the remaining bytes
 * as raw junk rather than PageStatus records.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_MEMORY_PAGE_STATUS_RESPONSE)
@JumpStructure(fields = {
        "pageCount",
        "junk"
})
public class MemoryPageStatusResponseOld extends MemoryPageStatusResponse {

    // Two BCD nibbles allow the values 0 to 99.
    @JumpBCD(nibbles = 2)
    public short pageCount;

    @Override
    public short getPagesCount() {
        return pageCount;
    }

}
