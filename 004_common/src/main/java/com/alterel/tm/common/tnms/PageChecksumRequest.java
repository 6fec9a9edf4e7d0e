/*
 * Body tagged TYPE_PAGE_CHECKSUM_REQUEST that names a terminal and one page, giving that page's
 * number, its address range and its checksum in the order its JumpStructure lists them.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpTag(TNMSMessage.TYPE_PAGE_CHECKSUM_REQUEST)
@JumpStructure(fields = {
        "terminalId",
        "pageNumber",
        "startAddress",
        "endAddress",
        "pageChecksum"
})
public class PageChecksumRequest extends BaseTnmsBody {

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String terminalId;

    // Declared as an unsigned byte, 0 to 255, and held in a short so that values above 127 stay
    // positive.
    @JumpByte
    @JumpUnsigned
    public short pageNumber;

    // The start address, end address and checksum are each declared as big-endian unsigned 16-bit
    // values, 0 to 65535, held in int because a Java short would turn values above 32767 negative.
    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int startAddress;

    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int endAddress;

    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int pageChecksum;

    public PageChecksumRequest(String terminalId, short pageNumber, int startAddress, int endAddress, int pageChecksum) {
        this.terminalId = terminalId;
        this.pageNumber = pageNumber;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.pageChecksum = pageChecksum;
    }

    public PageChecksumRequest() {
    }
}
