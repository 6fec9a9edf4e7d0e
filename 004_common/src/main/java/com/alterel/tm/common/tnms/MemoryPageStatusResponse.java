/*
 * Holds the fields shared by the two memory page status reply bodies: a list of PageStatus records
 * and a raw byte tail, each declared with INFINITE length. Each subclass lists only the fields it
 * uses in its own JumpStructure and supplies the page count through getPagesCount. A PageStatus
 * describes one memory page by its state, its start and end address, a checksum and a software
 * name.
 */
package com.alterel.tm.common.tnms;

import java.util.ArrayList;
import java.util.List;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

public abstract class MemoryPageStatusResponse extends BaseTnmsBody {

    /**
     * Returns the count field declared by the concrete subclass, not the size of pages.
     */
    public abstract short getPagesCount();

    @JumpCollection(sizing = DataLength.INFINITE, clazz = ArrayList.class, itemClazz = PageStatus.class)
    @JumpComplex
    public List<PageStatus> pages;

    /**
     * Only MemoryPageStatusResponseOld lists this field, taking its bytes raw instead of decoding
     * PageStatus records.
     */
    @JumpBinary(dataLength = DataLength.INFINITE)
    public byte[] junk;

    @JumpStructure(fields = {
            "status",
            "startAddress",
            "endAddress",
            "crc",
            "swName"
    })
    public static class PageStatus {

        @JumpEnum(dataSize = DataSize.TINY)
        public Status status;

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
        public int crc;

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 10)
        public String swName;

        // An unset record defaults to NOT_FITTED with an empty name, so neither field starts as
        // null.
        public PageStatus() {
            swName = "";
            status = Status.NOT_FITTED;
        }

        public PageStatus(Status status, int startAddress, int endAddress, int crc, String swName) {
            this.status = status;
            this.startAddress = startAddress;
            this.endAddress = endAddress;
            this.crc = crc;
            this.swName = swName;
        }

    }

    /**
     * The JumpEnum.Ordinal annotations fix the wire values 0 to 5, which here match declaration
     * order.
     */
    public enum Status {
        @JumpEnum.Ordinal(0)
        NOT_FITTED,
        @JumpEnum.Ordinal(1)
        FITTED,
        @JumpEnum.Ordinal(2)
        ACTIVE,
        @JumpEnum.Ordinal(3)
        INACTIVE,
        @JumpEnum.Ordinal(4)
        LOADING,
        @JumpEnum.Ordinal(5)
        CORRUPT,
    }

}
