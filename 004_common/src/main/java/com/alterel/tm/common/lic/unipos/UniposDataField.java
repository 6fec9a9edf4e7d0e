/*
 * Holds one typed value. A type byte comes first, and its value selects which nested class is
 * parsed for the remaining data; unknown types fall back to UnknownType as raw bytes. Each
 * accessor returns the value only when the parsed variant matches and null otherwise, so a caller
 * asks for the type it expects and checks for null.
 */
package com.alterel.tm.common.lic.unipos;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLong;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedAbstract;
import ru.evdebex.jump.annotation.JumpUnsigned;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

@JumpStructure(fields = {
        "dataType",
        "dataField"
})
public class UniposDataField {

    @JumpTag(0x01)
    @JumpStructure(fields = {
            "binaryData"
    })
    public static class BinaryType {
        // The binary and string variants take all the remaining bytes, so their length is bounded
        // by the enclosing length-limited entry.
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] binaryData;
    }

    @JumpTag(0x02)
    @JumpStructure(fields = {
            "stringData"
    })
    public static class StringType {
        @JumpString(dataLength = DataLength.INFINITE)
        public String stringData;
    }

    @JumpTag(0x03)
    @JumpStructure(fields = {
            "byteData"
    })
    public static class ByteType {
        // The unsigned byte is widened to a short so it keeps the range 0 to 255.
        @JumpByte
        @JumpUnsigned
        public short byteData;
    }

    @JumpTag(0x04)
    @JumpStructure(fields = {
            "shortData"
    })
    public static class ShortType {
        // Big-endian unsigned 16-bit value held in an int, so bytes 0xFF 0xFE give 65534 rather
        // than a negative short.
        @JumpShort
        @JumpByteOrder(littleEndian = false)
        @JumpUnsigned
        public int shortData;
    }

    @JumpTag(0x05)
    @JumpStructure(fields = {
            "intData"
    })
    public static class IntType {
        // Unsigned 32-bit value held in a long, so anything above 2147483647 stays positive.
        @JumpInteger
        @JumpByteOrder(littleEndian = false)
        @JumpUnsigned
        public long intData;
    }

    @JumpTag(0x06)
    @JumpStructure(fields = {
            "longData"
    })
    public static class LongType {
        // Signed 64-bit big-endian value with no unsigned marker, since a Java long has no wider
        // type to widen into.
        @JumpLong
        @JumpByteOrder(littleEndian = false)
        public long longData;
    }

    @JumpStructure(fields = {
            "data"
    })
    public static class UnknownType {
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] data;
    }

    @JumpByte
    @JumpUnsigned
    public short dataType;

    // Selection is tied to dataType through fieldName, which is why dataType comes before
    // dataField in the structure's field list.
    @JumpTaggedAbstract(fieldName = "dataType", classes = {
            BinaryType.class,
            StringType.class,
            ByteType.class,
            ShortType.class,
            IntType.class,
            LongType.class
    }, defaultClass = UnknownType.class)
    public Object dataField;

    public byte[] getBinaryTypeRawValue() {
        if (dataField instanceof BinaryType) {
            return ((BinaryType) dataField).binaryData;
        }
        return null;
    }

    // Reads the whole binary payload as BCD through BinaryPacker.popBcd, passing the byte count. A
    // buffer underflow from the packer yields null, as does any variant other than BinaryType.
    public Long getBinaryTypeBCDValue() {
        if (dataField instanceof BinaryType) {
            byte[] buffer = ((BinaryType) dataField).binaryData;
            FifoBuffer fifoBuffer = new FifoBuffer(buffer);
            BinaryPacker packer = new BinaryPacker(fifoBuffer);
            try {
                return packer.popBcd(buffer.length);
            } catch (BufferUnderflowException ignored) {
            }
        }
        return null;
    }

    public String getStringTypeValue() {
        if (dataField instanceof StringType) {
            return ((StringType) dataField).stringData;
        }
        return null;
    }

    // Primitives are boxed so that null can signal a different variant: a field of type 0x03
    // returns its byte here, while getShortTypeValue returns null.
    public Short getByteTypeValue() {
        if (dataField instanceof ByteType) {
            return ((ByteType) dataField).byteData;
        }
        return null;
    }

    public Integer getShortTypeValue() {
        if (dataField instanceof ShortType) {
            return ((ShortType) dataField).shortData;
        }
        return null;
    }

    public Long getIntTypeValue() {
        if (dataField instanceof IntType) {
            return ((IntType) dataField).intData;
        }
        return null;
    }

    public Long getLongTypeValue() {
        if (dataField instanceof LongType) {
            return ((LongType) dataField).longData;
        }
        return null;
    }

    public byte[] getUnknownTypeValue() {
        if (dataField instanceof UnknownType) {
            return ((UnknownType) dataField).data;
        }
        return null;
    }
}
